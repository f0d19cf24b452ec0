/*
 * Entry screen of the demo. It initializes the account SDK with the Application, then wires
 * buttons that turn SDK debug mode on or off and open the account and pay test screens. It also
 * shows the SDK and demo version names.
 */
package com.selvalix.accountsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.accounts.SelvalixAccountManager;

/**
 * 入口类,显示SDK和Demo的版本信息,进入测试Account和Pay的接口
 */
public class MainActivity extends Activity {
    private TextView mVersion;
    private Button mTestDebugOpen;
    private Button mTestDebugClose;
    private Button mTestAccount;
    private Button mTestPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization runs before the layout is set, so the SDK is ready before initView reads
        // its version name or any button calls into it.
        SelvalixAccountManager.init(getApplication());
        setContentView(R.layout.activity_main);
        initView();
    }

    private void initView() {
        mTestDebugOpen = findViewById(R.id.btn_test_debug_open);
        mTestDebugOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast echoes the value just passed to setDebug; the close button below does
                // the same with false.
                boolean debug = true;
                SelvalixAccountManager.setDebug(debug);
                Toast.makeText(MainActivity.this, "Debug is " + debug, Toast.LENGTH_SHORT).show();
            }
        });

        mTestDebugClose = findViewById(R.id.btn_test_debug_close);
        mTestDebugClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean debug = false;
                SelvalixAccountManager.setDebug(debug);
                Toast.makeText(MainActivity.this, "Debug is " + debug, Toast.LENGTH_SHORT).show();
            }
        });

        mTestAccount = findViewById(R.id.btn_test_account);
        mTestAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each test screen is started as a new activity on top of this one.
                startActivity(new Intent(MainActivity.this, TestAccountActivity.class));
            }
        });
        mTestPay = findViewById(R.id.btn_test_pay);
        mTestPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TestPayActivity.class));
            }
        });

        mVersion = findViewById(R.id.txt_version);
        // The SDK version comes from SelvalixAccountManager and the demo version from this app's
        // BuildConfig.
        mVersion.setText("SDK版本 : " + SelvalixAccountManager.getSDKVersionName() + "\nDemo版本 : " + BuildConfig.VERSION_NAME);
    }
}
