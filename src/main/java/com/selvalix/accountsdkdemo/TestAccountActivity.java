/*
 * Test screen for the account SDK. Every action goes through SelvalixAccountManager with a
 * callback, and success callbacks end in refresh, which reads the current account and the list of
 * logged-in accounts back into the UI. Failures are written as text into the error view; after a
 * successful log-in or token refresh that view is set to DEFAULT_ERROR instead. Log-in takes two
 * steps: the log-in button only reveals a chooser panel, and its WX button hides the panel and
 * starts the log-in.
 */
package com.selvalix.accountsdkdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.http.Response;

import java.util.List;

import org.json.JSONObject;
import org.xutils.x;

/**
 * 用于测试账户的接口
 */
public class TestAccountActivity extends Activity {
    private TextView mTxtCurrentAccount;
    private ImageView mImgCurrentAccount;
    private Button mBtnLogInAccount;
    private Button mBtnWX;
    private Button mBtnLogOutAccount;
    private Button mBtnRefreshToken;
    private ListView mLvAccountList;
    private AccountAdapter mAdapter;
    private TextView mTxtError;
    private Button mBtnRefreshUserInfo;
    private View mSwitchLogIn;
    /**
     * Placeholder text that overwrites the error view after a successful log-in or token refresh,
     * so an older error does not linger.
     */
    private final String DEFAULT_ERROR = "error test";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and each time the activity resumes, so the screen reads the account
        // state again whenever it returns.
        refresh();
    }

    private void initView() {
        mTxtCurrentAccount = findViewById(R.id.txt_account);
        mImgCurrentAccount = findViewById(R.id.img_account);
        mBtnLogInAccount = findViewById(R.id.btn_log_in);
        mSwitchLogIn = findViewById(R.id.switch_log_in);
        //微信登录按钮
        mBtnWX = findViewById(R.id.btn_wx);
        mBtnLogInAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows the log-in chooser panel; no SDK call is made here.
                mSwitchLogIn.setVisibility(View.VISIBLE);
            }
        });
        //点击微信登录按钮,开始登录过程
        mBtnWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchLogIn.setVisibility(View.GONE);
                handleLogInWithWX();

            }
        });
        //点击退出当前用户的按钮
        mBtnLogOutAccount = findViewById(R.id.btn_log_out);
        mBtnLogOutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogOut();
            }
        });
        //点击刷新token的按钮
        mBtnRefreshToken = findViewById(R.id.btn_refresh_token);
        mBtnRefreshToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRefreshToken();

            }
        });
        //切换登录账户的列表
        mLvAccountList = findViewById(R.id.lv_list);
        //允许切换的账户列表的适配器
        mAdapter = new AccountAdapter(this, null);
        mLvAccountList.setAdapter(mAdapter);//ListView的适配器设置数据
        mLvAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes every item is an SelvalixAccount. A null item is ignored.
                Object item = mAdapter.getItem(position);
                if (item != null) {
                    SelvalixAccount account = (SelvalixAccount) item;
                    // Switches by username, then refresh reads both the current account and the
                    // list again.
                    SelvalixAccountManager.switchAccount(TestAccountActivity.this, account.username);
                    refresh();
                }
            }
        });
        //显示错误信息的
        mTxtError = findViewById(R.id.txt_error);
        //刷新用户信息的按钮
        mBtnRefreshUserInfo = findViewById(R.id.btn_refresh_user_info);
        mBtnRefreshUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the SDK to reload the current user's info. On success the whole screen is
                // refreshed instead of just showing the returned account.
                SelvalixAccountManager.refreshUserInfo(TestAccountActivity.this, new Response.AccountListener() {
                    @Override
                    public void onResponse(SelvalixAccount account) {
                        refresh();
                    }

                    @Override
                    public void onErrorResponse(Exception e) {
                        mTxtError.setText(e.toString());
                    }
                });
            }
        });
    }

    private void refresh() {
        // The two reads are separate requests with separate callbacks, so either part of the
        // screen can update or fail on its own.
        refreshCurrentAccount();
        refreshAccountList();
    }

    /**
     * 刷新显示当前登录用户的数据
     */
    private void refreshCurrentAccount() {
        //获取当前登录的用户信息
        SelvalixAccountManager.getAccount(this, new Response.AccountListener() {
            @Override
            public void onResponse(SelvalixAccount selvalixAccount) {
                // A null account clears the text and avatar so a previous user's details do not
                // stay on screen.
                if (selvalixAccount != null) {
                    mTxtCurrentAccount.setText("Username : " + selvalixAccount.username + "\n" +
                            "Nickname : " + selvalixAccount.nickname + "\n" +
                            "Token : " + selvalixAccount.token + "\n" +
                            "Obb : " + selvalixAccount.obb);
                    //使用x.image()
                    x.image().bind(mImgCurrentAccount, selvalixAccount.avatar,
                            Util.getHeadImageOptions());
                } else {
                    //否则清除界面上显示的信息
                    mTxtCurrentAccount.setText("");
                    mImgCurrentAccount.setImageBitmap(null);
                }
            }

            @Override
            public void onErrorResponse(Exception e) {
                // An error leaves the last shown account details in place and only updates the
                // error text.
                mTxtError.setText(e.toString());
            }
        });
    }

    /**
     * 刷新切换用户列表页面的所有已经登录的账户,并显示
     */
    private void refreshAccountList() {
        SelvalixAccountManager.getAccounts(this, new Response.Listener<List<SelvalixAccount>>() {
            @Override
            public void onResponse(List<SelvalixAccount> accounts) {
                // The new list replaces the adapter's data, and notifyDataSetChanged makes the
                // ListView redraw its rows.
                mAdapter.updateData(accounts);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(Exception e) {
                // On failure the list keeps its previous rows.
                mTxtError.setText(e.toString());
            }
        });
    }

    /**
     * 处理登录微信的按钮点击事件
     */
    private void handleLogInWithWX() {
        SelvalixAccountManager.logIn(this, new Response.AccountListener() {
            @Override
            public void onResponse(SelvalixAccount account) {
                refresh();
                // Written after refresh is requested, so it replaces any error shown before this
                // log-in.
                mTxtError.setText(DEFAULT_ERROR);
            }

            @Override
            public void onErrorResponse(Exception e) {
                mTxtError.setText(e.toString());
            }
        });
    }

    /**
     * 退出当前的用户
     */
    private void handleLogOut() {
        SelvalixAccountManager.logOut(this, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                refresh();
            }

            @Override
            public void onErrorResponse(Exception e) {
                // Refreshes even when log-out fails, so the screen shows whatever account state
                // remains.
                refresh();
                mTxtError.setText(e.toString());
            }
        });
    }

    /**
     * 处理刷新token的按钮事件
     */
    private void handleRefreshToken() {
        SelvalixAccountManager.getAccount(this, new Response.AccountListener() {
            @Override
            public void onResponse(SelvalixAccount selvalixAccount) {
                // Token refresh needs the current username. With no current account nothing is
                // requested and the screen stays as it is.
                if (selvalixAccount != null) {
                    SelvalixAccountManager.refreshToken(TestAccountActivity.this, selvalixAccount.username, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            refresh();
                            mTxtError.setText(DEFAULT_ERROR);
                        }

                        @Override
                        public void onErrorResponse(Exception e) {
                            // A failed token refresh logs the user out. The log-out's own callback
                            // also writes to the error view, so whichever callback runs last
                            // decides the text shown.
                            handleLogOut();   //退出当前的用户
                            mTxtError.setText(e.toString()); //显示错误信息
                        }
                    });
                }
            }

            @Override
            public void onErrorResponse(Exception e) {
                // If the current account cannot be read, no token refresh is attempted.
                mTxtError.setText(e.toString());
            }
        });
    }
}
