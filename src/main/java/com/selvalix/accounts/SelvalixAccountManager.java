/*
 * Exposes a static facade over the account SDK for log-in, log-out, token and profile refresh,
 * account listing, QR payment and log verbosity. Network work goes through AccountApi with xUtils
 * callbacks, and each outcome is translated into a listener's onResponse or onErrorResponse.
 * AccountStore is the shared local state: refreshes write new tokens or profiles into it, and
 * log-out or a 401 clears it. Log-in and payment start activities instead, passing the caller's
 * listener through ListenerRegistry. init must run first so the xUtils services these calls rely
 * on are set up.
 */
package com.selvalix.accounts;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.account.LogInActivity;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.common.ListenerRegistry;
import com.selvalix.accounts.common.Util;
import com.selvalix.accounts.common.XLog;
import com.selvalix.accounts.http.AccountApi;
import com.selvalix.accounts.http.Response;
import com.selvalix.accounts.pay.PayActivity;

import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public final class SelvalixAccountManager {

    /**
     * 初始化
     */
    public static void init(Application application) {
        XLog.i("selvalix account init");
        // xUtils must be initialised with the Application before its other services are used, so
        // this has to happen before any AccountApi call.
        x.Ext.init(application);
    }

    public static void logIn(Context context, Response.AccountListener accountListener) {
        XLog.i("selvalix account log in");
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as the
        // Application, which would otherwise throw.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(context, LogInActivity.class.getName());
        // An intent carries only extras, so the listener is registered and the value register
        // returns is sent under KEY_CALLBACK for LogInActivity to use.
        intent.putExtra("KEY_CALLBACK", ListenerRegistry.register(accountListener));
        context.startActivity(intent);
    }

    public static void logOut(Context context,final Response.Listener<JSONObject> listener) {
        XLog.i("selvalix account logOut");
        // The server outcome reaches only the listener; a null listener just means nobody hears
        // about it.
        AccountApi.logout(context, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject s) {
                XLog.d("logOut  onSuccess");
                if (listener != null) {
                    listener.onResponse(s);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                XLog.d("logOut  onError");
                if (listener != null) {
                    listener.onErrorResponse(new Exception(ex));
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                XLog.d("logOut  onCancelled");
                if (listener != null) {
                    listener.onErrorResponse(cex);
                }
            }

            @Override
            public void onFinished() {
            }
        });

        XLog.d("--->>>logOut AccountRepository.deleteAccount");
        // The local account is cleared right after the request is issued, without waiting on the
        // callback, so it is removed even if the server call later fails or is cancelled.
        AccountStore.logOut(context);
    }

    /**
     * 刷新账号的Token，结果通过 listener 返回
     */
    public static void refreshToken(final Context context, final String username,
                                         final  Response.Listener<JSONObject> listener) {
        XLog.i("selvalix account refreshToken");
        // The request itself does not take username; username is used only to choose which stored
        // account gets the new token.
        AccountApi.refreshToken(context, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                XLog.d("refreshToken  onSuccess");
                try {
                    // getInt throws if "code" is missing or not numeric, and the catch below turns
                    // that into onErrorResponse.
                    int code = response.getInt("code");
                    if (code == 0) {
                        String newToken = response.getString("token");
                        // A code-0 reply with an empty token is an error: {"code":0,"token":""}
                        // yields Exception("token is empty") and nothing is stored.
                        if (!TextUtils.isEmpty(newToken)) {
                            AccountStore.updateToken(context, username, newToken);
                            if (listener != null) {
                                listener.onResponse(response);
                            }
                        } else if (listener != null) {
                            listener.onErrorResponse(new Exception("token is empty"));
                        }
                    } else {
                        // optString returns "" when "error" is absent, so {"code":5} gives an
                        // exception with an empty message.
                        String err = response.optString("error");
                        if (listener != null) {
                            listener.onErrorResponse(new Exception(err));
                        }
                    }
                } catch (Exception e) {
                    XLog.d("refreshToken catch Exception");
                    if (listener != null) {
                        listener.onErrorResponse(e);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                XLog.d("refreshToken onError");
                if (listener != null) {
                    listener.onErrorResponse(new Exception(ex));
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                XLog.d("refreshToken onCancelled");
                if (listener != null) {
                    listener.onErrorResponse(cex);
                }
            }

            @Override
            public void onFinished() {
            }
        });

    }

    public static void refreshUserInfo(final Context context,
                                            final Response.AccountListener accountListener) {
        XLog.i("selvalix account refreshUserInfo");
        // Success is reported even when no account is saved: if username is empty or not already
        // stored, the listener gets onResponse(null).
        AccountApi.fetchUserInfo(context, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                XLog.d("refreshUserInfo onSuccess");
                try {
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        String username = responseJson.optString("username");
                        SelvalixAccount curSelvalixAccount = null;
                        if (!TextUtils.isEmpty(username)) {
                            SelvalixAccount oldSelvalixAccount = AccountStore.findAccount(context, username);
                            if (oldSelvalixAccount != null) {
                                // The stored token is copied into the fetched JSON before it
                                // overwrites the saved record, so the refresh keeps the account's
                                // existing token. This mutates responseJson itself.
                                responseJson.put("token", oldSelvalixAccount.token);
                                AccountStore.saveAccount(context, username, responseJson.toString());
                                // The account is read back from the store, so the listener gets
                                // the parsed, persisted version and not the raw JSON.
                                curSelvalixAccount = AccountStore.findAccount(context, username);
                            }
                        }
                        if (accountListener != null) {
                            accountListener.onResponse(curSelvalixAccount);
                        }
                    } else {
                        String err = responseJson.optString("error");
                        if (accountListener != null) {
                            accountListener.onErrorResponse(new Exception(err));
                        }
                    }
                } catch (Exception e) {
                    if (accountListener != null) {
                        accountListener.onErrorResponse(e);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                XLog.d("refreshUserInfo onError");
                if (accountListener != null) {
                    accountListener.onErrorResponse(new Exception(ex));
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                XLog.d("refreshUserInfo onCancelled");
                if (accountListener != null) {
                    accountListener.onErrorResponse(cex);
                }
            }

            @Override
            public void onFinished() {
            }
        });

    }

    public static void payWxqr(Context context, String appid, String goods,
                               String goodsName, int price, int count,
                               String orderId, String callbackUrl,
                               Response.Listener<JSONObject> paymentListener) {
        XLog.i("selvalix account payWxqr");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(context, PayActivity.class.getName());
        // The payment listener travels the same way as in logIn, through the registry value under
        // KEY_CALLBACK.
        intent.putExtra("KEY_CALLBACK", ListenerRegistry.register(paymentListener));
        intent.putExtra("KEY_QRCODE_TYPE", 1);
        intent.putExtra("KEY_APPID", appid);
        intent.putExtra("KEY_GOODS_ID", goods);
        intent.putExtra("KEY_GOODS_NAME", goodsName);
        intent.putExtra("KEY_CALLBACK_URL", callbackUrl);
        // price and count are sent as separate ints; this method does not multiply or check them.
        intent.putExtra("KEY_UNIT_PRICE", price);
        intent.putExtra("KEY_COUNT", count);
        intent.putExtra("KEY_APP_ORDER", orderId);
        context.startActivity(intent);
    }

    public static void getAccounts(Context context, Response.Listener<List<SelvalixAccount>> listener) {
        XLog.i("selvalix account getAccounts");
        List<SelvalixAccount> selvalixAccounts = AccountStore.getAccounts(context);
        if (listener != null) {
            // A null list from the store is reported as a NullPointerException passed to
            // onErrorResponse, while an empty list still counts as success.
            if (selvalixAccounts != null) {
                XLog.d("--->>> getAccounts selvalixAccounts.size: " + selvalixAccounts.size()
                        + " selvalixAccounts: " + selvalixAccounts.toString());
                listener.onResponse(selvalixAccounts);
            } else {
                listener.onErrorResponse(new NullPointerException());
            }
        }

    }

    public static void getAccount(final Context context,
                                  final Response.Listener<SelvalixAccount> listener) {
        XLog.i("selvalix account getAccount");
        final SelvalixAccount selvalixAccount = AccountStore.getCurrentAccount(context);

        XLog.d("--->>> entry getAccount------ ");

        // With a null listener the current account is read but no token refresh is made.
        if (listener != null) {
            if (selvalixAccount != null) {
                XLog.d("selvalixAccount != null");
                final String username = selvalixAccount.username;
                // The cached account is answered only after a refresh attempt. Every outcome
                // except a code-0 reply with a non-empty token or a 401 error falls back to the
                // cached selvalixAccount.
                AccountApi.refreshToken(context, new Callback.CommonCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                XLog.d("code == 0");
                                String newToken = response.getString("token");
                                if (!TextUtils.isEmpty(newToken)) {
                                    AccountStore.updateToken(context, username, newToken);

                                    // The current account is re-read after updateToken so the
                                    // listener sees the new token and not the stale one captured
                                    // above.
                                    SelvalixAccount curSelvalixAccount = AccountStore.getCurrentAccount(context);
                                    listener.onResponse(curSelvalixAccount);
                                } else {
                                    respondAccount(context, listener, selvalixAccount);
                                }
                            } else {
                                XLog.d("code != 0   code= " + code);
                                response.optString("error");
                                // A non-zero code is not treated as an error here; the caller
                                // still gets the cached account.
                                respondAccount(context, listener, selvalixAccount);
                            }
                        } catch (Exception e) {
                            XLog.d("catch Exception e: " + e.toString());
                            respondAccount(context, listener, selvalixAccount);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        XLog.d("onError() ");
                        ex.printStackTrace();

                        String response_ex = ex.toString();

                        XLog.d("--->>> get ponse_ex: " + response_ex);

                        // The HTTP status is recovered by parsing the exception's text, since
                        // onError gives only a Throwable.
                        String responseCode = Util.getResponseCodeInEx(response_ex);

                        // 401: the stored account is no longer valid, so it is removed
                        if (responseCode.equalsIgnoreCase("401")){
                            XLog.d("--->>> get reponsecode in ex: " + responseCode);
                            // Only a 401 clears the local account and reports failure; other
                            // network errors keep the cached account usable offline.
                            respondAccountDeleted(context, listener);
                        }
                        else{
                            XLog.d("--->>>onError  other exception! ");
                            respondAccount(context, listener, selvalixAccount);
                        }


                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        XLog.d("onCancelled() ");

                        // A cancelled refresh still answers with the cached account, so the caller
                        // is not left without a reply.
                        respondAccount(context, listener, selvalixAccount);
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            } else {
                XLog.e("selvalixAccount == null");
                listener.onErrorResponse(new NullPointerException());
            }
        }

    }

    private static void respondAccount(Context context, Response.Listener<SelvalixAccount> listener, SelvalixAccount selvalixAccount) {
        XLog.d("--->>>responseAccount");

        // If either argument is null the reply is dropped with only a log line, and the caller
        // receives no callback.
        if(selvalixAccount != null && listener != null ){
            listener.onResponse(selvalixAccount);
        } else {
            XLog.d("--->>>responseAccount selvalixAccount or listener is null");
        }
    }

   private static void respondAccountDeleted(Context context, Response.Listener<SelvalixAccount> listener) {
       XLog.d("--->>>responseAccount_deleteaccount");
       // The store is cleared before the listener is told, so a listener that queries AccountStore
       // at once finds no current account.
       AccountStore.logOut(context);
       listener.onErrorResponse(new NullPointerException());
   }

    public static void switchAccount(Context context, String username){
        XLog.i("selvalix account switchAccount");
        // Only AccountStore.removeAccount is called for the given username; no network request or
        // listener is involved.
        AccountStore.removeAccount(context, username);
    }

    /**
     * 获取SDK 版本名称
     */
    public static String getSDKVersionName(){
        // A fixed string, returned unchanged on every call.
        return "1.1.6";
    }

    /**
     * 获取SDK 版本号码
     */
    public static int getSDKVerisonCode(){
        return 2017032101;
    }

    /**
     * 设置是否显示日志
     */
    public static void setDebug(Context context,boolean isDEBUG){
        XLog.d("---->>> setDebug(Context context, boolean debug) : " + isDEBUG);
        // XLog.PRIORITY is a shared static threshold: VERBOSE lets every level through and INFO
        // hides debug and verbose output. The d() log above is checked against the old threshold.
        if(isDEBUG){
            XLog.PRIORITY = Log.VERBOSE;
        }
        else {
            XLog.PRIORITY = Log.INFO;
        }
        XLog.d("---->>> setDebug ------end------ ");

    }

    /**
     * Same behaviour as the overload above; that one accepts a Context but never uses it.
     */
    public static void setDebug(boolean isDEBUG){
        XLog.d("---->>> setDebug(boolean debug) : " + isDEBUG);
        if(isDEBUG){
            XLog.PRIORITY = Log.VERBOSE;
        }
        else {
            XLog.PRIORITY = Log.INFO;
        }

        XLog.d("---->>> setDebug ------end------ ");

    }


}
