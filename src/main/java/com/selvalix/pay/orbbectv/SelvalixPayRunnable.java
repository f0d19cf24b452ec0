/*
 * Carries one purchase request onto the UI thread and runs it through the account manager's
 * payWxqr call, then reports the outcome to Unity. If no account is cached, it shows a toast and
 * starts the log-in flow instead of paying, so the game has to ask for the purchase again after
 * logging in. On success the server's JSON gets code "0", the goods ID, the name and the app
 * order, and is sent to the PayResult method of the SelvalixPayRoot object. On failure PayResult
 * gets the plain string "0".
 */
package com.selvalix.pay.orbbectv;

import android.util.Log;
import android.widget.Toast;

import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.http.Response;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class SelvalixPayRunnable implements Runnable {

    /**
     * Fixed at construction and echoed back in the success payload, so Unity can match the result
     * to its order.
     */
    private String goodID;
    private String goodName;
    private int goodPrice;
    private int goodCount;
    private String appOrder;

    private String callbackURL;

    public SelvalixPayRunnable(String id, String name, int price, int count, String appOrder, String callbackURL) {
        this.goodID = id;
        this.goodName = name;
        this.goodPrice = price;
        this.goodCount = count;
        this.appOrder = appOrder;
        this.callbackURL = callbackURL;
    }


    /**
     * Depends on SelvalixTvPayAdapter.init having run, because the activity and app key come from
     * its static fields.
     */
    public void run() {
        if (!SelvalixTvPayAdapter.isAccount()) {
            SelvalixTvPayAdapter.toastShow("请登录后操作！", Toast.LENGTH_SHORT);
            SelvalixTvPayAdapter.logIn();
            return;
        }
        // 使用二维码支付服务
        SelvalixAccountManager.payWxqr(
                SelvalixTvPayAdapter.getActivity(), 
                SelvalixTvPayAdapter.getAppKey(),
                goodID, goodName,
                goodPrice, goodCount,
                appOrder, callbackURL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SelvalixTvPayAdapter.toastShow("支付成功！", Toast.LENGTH_SHORT);
                        // If a put fails, the error is only logged and the message is still sent
                        // with whatever fields were added.
                        try {
                            response.put("code", "0");
                            response.put("goodID", goodID);
                            response.put("goodName", goodName);
                            response.put("appOrder", appOrder);
                        } catch (Exception e) {
                            Log.i(SelvalixTvPayAdapter.TAG,e.toString());
                        }
                        Log.i(SelvalixTvPayAdapter.TAG, "SelvalixTvPayAdapter - Pay:  " + response.toString());
                        UnityPlayer.UnitySendMessage("SelvalixPayRoot", "PayResult", response.toString());

                    }

                    @Override
                    public void onErrorResponse(Exception error) {
                        SelvalixTvPayAdapter.toastShow("支付失败！", Toast.LENGTH_SHORT);
                        Log.i(SelvalixTvPayAdapter.TAG, "SelvalixTvPayAdapter - PayFailure:" + error.toString());
                        // Failure arrives as the bare string "0" rather than JSON, so the Unity
                        // receiver must tell the two shapes apart.
                        UnityPlayer.UnitySendMessage("SelvalixPayRoot", "PayResult", "0");

                    }
                });
    }
}
