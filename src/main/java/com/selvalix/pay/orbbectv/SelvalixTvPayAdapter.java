/*
 * A static bridge between the Unity game and the account manager. It keeps the host activity, the
 * app key and the current account in static fields that every method and the pay runnable share.
 * init must come first: it stores the activity and, on the UI thread, initialises the manager and
 * tries to restore a saved account, falling back to the interactive log-in. Log-in outcomes go to
 * LoginResult on SelvalixPayRoot, either as account JSON with code 0 or as "0". pay and the other
 * actions queue their work on the UI thread.
 */
package com.selvalix.pay.orbbectv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.http.Response;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvalixTvPayAdapter {

    public static final String TAG="selvalix pay";
    /**
     * Set only by init; methods that call activity.runOnUiThread throw NullPointerException if
     * init has not run.
     */
    private static Activity activity;
    private static String appKey;
    /**
     * Non-null means logged in. It is set by a successful log-in or account restore, cleared by
     * logOut, and read by isAccount before each payment.
     */
    private static SelvalixAccount account;

    public static void init(Context context, String appKey){
        Log.i(TAG, "SelvalixTvPayAdapter - init! ");
        // The cast requires an Activity, so any other Context throws ClassCastException here.
        activity = (Activity) context;
        SelvalixTvPayAdapter.appKey = appKey;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SelvalixAccountManager.init(activity.getApplication());
                initSelvalixAccount();
            }
        });
    }

    /**
     * Reads the keys id, name, price, count, orderId and notifyUrl. If a key is missing, get
     * returns null and toString throws. price and count must be decimal integers: for example
     * "600" becomes 600, while anything else makes parseInt throw NumberFormatException. These
     * errors happen on the caller's thread, before anything is queued.
     */
    public static void pay(HashMap<String,String> argument) {
        Log.i("EnterPay", "Pay");
        SelvalixPayRunnable selvalixPayRun=new SelvalixPayRunnable(
                argument.get("id").toString(),
                argument.get("name").toString(),
                Integer.parseInt(argument.get("price").toString()),
                Integer.parseInt(argument.get("count").toString()),
                argument.get("orderId").toString(), 
                argument.get("notifyUrl").toString());
        activity.runOnUiThread(selvalixPayRun);
    }

    public static void logIn() {
        activity.runOnUiThread(new Runnable() {
            // The JSON object is a field of the runnable, so each logIn call builds one, and
            // whichever callback fires fills it.
            JSONObject jsonObj = new JSONObject();
            public void run() {
                SelvalixAccountManager.logIn(activity, new Response.AccountListener() {
                    public void onResponse(SelvalixAccount account) {
                        SelvalixTvPayAdapter.toastShow("登陆操作成功！", Toast.LENGTH_SHORT);
                        Log.i(TAG, "SelvalixTvPayAdapter - logIn: Success! ");
                        // Caching the account here lets a later pay pass the isAccount check and
                        // go straight to payment.
                        SelvalixTvPayAdapter.account = account;
                        try {
                            jsonObj.put("nickname", account.nickname);
                            jsonObj.put("username", account.username);
                            jsonObj.put("code", 0);
                            jsonObj.put("token", account.token);
                            jsonObj.put("avatar",account.avatar);
                            jsonObj.put("avatar_larger", account.avatar_large);
                            jsonObj.put("sex", account.sex);
                            jsonObj.put("obb", account.obb);
                        } catch (JSONException e) {
                            Log.i(TAG,"SelvalixTvPayAdapter - logIn:  "+e);
                        }

                        UnityPlayer.UnitySendMessage("SelvalixPayRoot", "LoginResult", jsonObj.toString());
                    }

                    public void onErrorResponse(Exception e) {

                        SelvalixTvPayAdapter.toastShow("登陆操作失败！", Toast.LENGTH_SHORT);
                        Log.i(TAG, "SelvalixTvPayAdapter - logIn: Fail! "+e);
                        try {
                            jsonObj.put("code", 1);
                        } catch (JSONException je) {
                            Log.i(TAG, "SelvalixTvPayAdapter - logIn:  " + je);
                        }
                        // Failure reaches Unity as the plain string "0", the same marker that
                        // payment failures use.
                        UnityPlayer.UnitySendMessage("SelvalixPayRoot", "LoginResult","0");
                    }
                });
            }
        });
    }

    public static void logOut() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SelvalixAccountManager.logOut(activity, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SelvalixTvPayAdapter.toastShow("登出操作成功！", Toast.LENGTH_SHORT);
                        Log.i(TAG, "SelvalixTvPayAdapter - logOut: Success "+response.toString());
                    }

                    @Override
                    public void onErrorResponse(Exception error) {
                        SelvalixTvPayAdapter.toastShow("登出操作失败！", Toast.LENGTH_SHORT);
                        Log.i(TAG, "SelvalixTvPayAdapter - logOut: Fail "+error.toString());
                    }
                });
                // The SDK drops the stored account whatever the server answers, so the cached one
                // goes too and pay asks for a log-in again.
                SelvalixTvPayAdapter.account = null;
            }
        });
    }

    /**
     * Checks only the cached field and makes no call to the server.
     */
    public static boolean isAccount() {
        if (SelvalixTvPayAdapter.account == null) {
            return false;
        }
        return true;
    }

    /**
     * Called from init on the UI thread. A restored account fills the same JSON fields that logIn
     * sends to LoginResult, so Unity handles both paths alike.
     */
    public static void initSelvalixAccount() {
        SelvalixAccountManager.getAccount(activity, new Response.Listener<SelvalixAccount>() {
            public void onResponse(SelvalixAccount selvalixAccount) {
                SelvalixTvPayAdapter.account = selvalixAccount;
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("nickname", SelvalixTvPayAdapter.account.nickname);
                    jsonObj.put("username", SelvalixTvPayAdapter.account.username);
                    jsonObj.put("code", 0);
                    jsonObj.put("token", SelvalixTvPayAdapter.account.token);
                    jsonObj.put("avatar",SelvalixTvPayAdapter.account.avatar);
                    jsonObj.put("avatar_larger", SelvalixTvPayAdapter.account.avatar_large);
                    jsonObj.put("sex", SelvalixTvPayAdapter.account.sex);
                    jsonObj.put("obb", SelvalixTvPayAdapter.account.obb);
                } catch (JSONException e) {
                    Log.i(TAG,"SelvalixTvPayAdapter - logIn:  " + e);
                }
                UnityPlayer.UnitySendMessage("SelvalixPayRoot", "LoginResult", jsonObj.toString());
            }

            // Any error, not only a missing account, leads into the interactive log-in.
            public void onErrorResponse(Exception error) {
                Log.i(TAG, error.toString());
                // 没有已保存的账号，转去登录
                logIn();
            }
        });
    }

    public static String getSDKVersionName() {
        return SelvalixAccountManager.getSDKVersionName();
    }

    public static int getSDKVerisonCode() {
        return SelvalixAccountManager.getSDKVerisonCode();
    }

    /**
     * Passed straight through to the account manager, as are the two version getters above.
     */
    public static void setDebug(boolean enable) {
        SelvalixAccountManager.setDebug(enable);
    }

    /**
     * Uses the activity stored by init as the toast context.
     */
    public static void toastShow(String text, int duration) {
        Toast.makeText(activity, text, duration).show();
    }

    public static String getAppKey() {
        return SelvalixTvPayAdapter.appKey;
    }

    public static Activity getActivity() {
        return SelvalixTvPayAdapter.activity;
    }

}
