/*
 * Wraps each account and payment endpoint as a static call that builds a MacRequestParams against
 * ApiConfig.BASE_URL and hands it to the xUtils HTTP client, which reports the reply through the
 * caller's CommonCallback. Calls that act for the signed-in user first read the current account's
 * token through getToken and send it as HTTP Basic credentials, with the token as the user name
 * and an empty password. When a required argument or the token is missing, no request is sent and
 * a non-null callback gets onCancelled instead.
 */
package com.selvalix.accounts.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.common.XLog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AccountApi {

    /** 微信登录 */
    public static void requestWxQrLogin(final Callback.CommonCallback callback) {
        // No token is sent here; the only query parameter is the mac one that MacRequestParams
        // appends.
        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/login/wxqr");
        x.http().get(params, callback);
    }


    /** 查询扫码登录结果
     * @param uid 微信登录返回值 uid
     */
    public static void queryQrLogin(String uid, Callback.CommonCallback callback) {
        // A null or empty uid ends the call without a request, and the callback sees onCancelled
        // with "parameter error" rather than onError.
        if (TextUtils.isEmpty(uid)) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("parameter error"));
            }
            XLog.e("queryQR uid is null");
            return;
        }

        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/login/qrquery");
        params.addQueryStringParameter("uid", uid);
        x.http().get(params, callback);
    }

    /**
     * Returns null when AccountStore has no current account, and otherwise the stored token as it
     * is, which may be empty. Callers test the result with TextUtils.isEmpty, so they treat both
     * cases alike.
     */
    private static String getToken(Context context) {
        SelvalixAccount selvalixAccount = AccountStore.getCurrentAccount(context);
        if (null == selvalixAccount) {
            XLog.e("account error");
            return null;
        }

        String accessToken = selvalixAccount.token;
        if (TextUtils.isEmpty(accessToken)) {
            XLog.e("token error");
        }
        return accessToken;
    }

    /** 刷新token */
    public static void refreshToken(Context context, final Callback.CommonCallback callback) {
        String accessToken = getToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("token error"));
                XLog.e("refresh token error");
            }
            return;
        }

        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/login/refresh_token");
        // The header value is Base64 of "token:" with NO_WRAP, so no line break gets into the
        // header. For example, the token "abc" gives "Basic YWJjOg==".
        params.addHeader("Authorization", "Basic " + Base64.encodeToString((accessToken + ":").getBytes(), Base64.NO_WRAP));
        // Refresh is a POST with no body fields; it carries only the header and the mac query
        // parameter.
        x.http().post(params, callback);
    }

    /** user info */
    public static void fetchUserInfo(Context context, final Callback.CommonCallback callback) {
        String accessToken = getToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("token error"));
                XLog.e("user info error");
            }
            return;
        }

        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/login/userinfo2");
        params.addHeader("Authorization", "Basic " + Base64.encodeToString((accessToken + ":").getBytes(), Base64.NO_WRAP));
        x.http().get(params, callback);

    }

    /** query pay order */
    public static void queryPayOrder(Context context, String orderNo, Callback.CommonCallback callback) {
        // The order number is checked before the token, so a missing order number reports
        // "parameter error" even when there is no token either.
        if (TextUtils.isEmpty(orderNo)) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("parameter error"));
                XLog.e("pay query error");
            }
            return;
        }

        String accessToken = getToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("token error"));
                XLog.e("pay query error");
            }
            return;
        }


        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/pay/query");
        params.addHeader("Authorization", "Basic " + Base64.encodeToString((accessToken + ":").getBytes(), Base64.NO_WRAP));
        params.addQueryStringParameter("order_no", orderNo);
        x.http().get(params, callback);
    }

    /** create wx qr pay order */
    public static void createWxQrOrder(Context context, String appid, String goodsId, String goodsName,
                                      int unitPrice, int count, String appOrder, String callbackUrl,
                                      Callback.CommonCallback callback) {

        // Only appid and count are checked here: a count of 0 or below cancels the call. goodsId,
        // goodsName and callbackUrl are passed on as they are.
        if (TextUtils.isEmpty(appid) || count < 1) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("parameter error"));
                XLog.e("pay wxqr error");
            }
            return;
        }

        String accessToken = getToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
                callback.onCancelled(new Callback.CancelledException("token error"));
                XLog.e("pay wxqr error");
            }
            return;
        }

        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/pay/wxqr");
        params.addHeader("Authorization", "Basic " + Base64.encodeToString((accessToken + ":").getBytes(), Base64.NO_WRAP));
        params.addQueryStringParameter("appid", appid);
        params.addQueryStringParameter("goods_id", goodsId);
        params.addQueryStringParameter("goods_name", goodsName);
        params.addQueryStringParameter("callback_url", callbackUrl);
        // Price and count go out as decimal text; for example, a unitPrice of 600 is sent as
        // "600".
        params.addQueryStringParameter("unit_price", String.valueOf(unitPrice));
        params.addQueryStringParameter("count", String.valueOf(count));
        params.addQueryStringParameter("app_order", String.valueOf(appOrder));
        x.http().get(params, callback);
    }


    /* ------------------------------------------------------------------- */


    /** logout */
    public static void logout(Context context, final Callback.CommonCallback callback) {
        String accessToken = getToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            callback.onCancelled(new Callback.CancelledException("account info error"));
            XLog.e("log out error!");

            return;
        }

        RequestParams params = new MacRequestParams(ApiConfig.BASE_URL + "/login/logout");
        params.addHeader("Authorization", "Basic " + Base64.encodeToString((accessToken + ":").getBytes(), Base64.NO_WRAP));
        // Sent as a POST, like refresh_token; the other calls in this class use GET.
        x.http().post(params, callback);
    }


}
