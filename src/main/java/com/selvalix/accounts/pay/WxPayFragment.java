/*
 * Runs a WeChat QR payment screen. When its view is created, it reads the order details and a
 * listener key from the host activity's intent and looks the listener up in ListenerRegistry. If
 * the network is up, it shows a progress dialog, arms a five-minute timeout and requests a QR
 * order through AccountApi.createWxQrOrder. A successful reply is drawn as a QR bitmap, and
 * AccountApi.queryPayOrder is then polled every three seconds until the order is paid or fails, a
 * 401 arrives, or the wait stops. The waiting flag, together with the activity not finishing,
 * gates every reply through isActive; stopWaiting clears the flag, removes both handler tasks and
 * dismisses the dialog. Paid, failed and 401 outcomes appear in a ConfirmDialog that finishes the
 * activity and notifies the listener when confirmed.
 */
package com.selvalix.accounts.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.common.DialogHelper;
import com.selvalix.accounts.common.ListenerRegistry;
import com.selvalix.accounts.common.ResourceUtil;
import com.selvalix.accounts.common.Util;
import com.selvalix.accounts.common.XLog;
import com.selvalix.accounts.http.AccountApi;
import com.selvalix.accounts.http.Response;
import com.selvalix.accounts.qrcode.QrCodeEncoder;
import com.selvalix.accounts.view.BaseDialog;
import com.selvalix.accounts.view.ConfirmDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class WxPayFragment extends Fragment {

    private View rootView;
    private ImageView qrImage;
    private LinearLayout payContainer;
    private TextView priceText;
    private TextView goodsNameText;
    private Button testButton;

    /* ----------------------------------------------------------- */

    public static WxPayFragment newInstance() {
        return new WxPayFragment();
    }

    /**
     * Read from KEY_CALLBACK, or -1 when the extra is absent; it is used only to look up the
     * listener.
     */
    private int callbackKey;
    /**
     * May be null when nothing is registered for the key; every use checks for that. onDestroy
     * clears it.
     */
    private Response.Listener listener;
    /**
     * Read from KEY_QRCODE_TYPE. setupView accepts 0 and 1, and startPayRequest sends a request
     * only for 1.
     */
    private int qrCodeType;
    /**
     * True from startWaitingPay until stopWaiting. Together with the activity not finishing, it
     * decides through isActive whether a reply is still acted on.
     */
    private boolean waiting;
    private String goodsId;
    private String goodsName;
    private String callbackUrl;
    private int count;
    private String appId;
    /**
     * Price in hundredths, or -1 when the extra is missing. It is shown divided by 100, so 600
     * displays as "6.0".
     */
    private int unitPrice;
    private String appOrder;
    /**
     * Created in setupView on the thread that runs onCreateView, so timeoutTask and queryTask run
     * on that thread. It exists before waiting can become true, which is the point where
     * stopWaiting first needs it.
     */
    private Handler handler;
    /**
     * Set from the order reply and read by queryTask on every poll.
     */
    private String orderNo;

    /**
     * Handles an order reply in the same way as callbackWxqr, but its failure paths only notify
     * the listener and leave the wait, dialog and timeout running.
     */
    private Callback.CommonCallback<JSONObject> callbackRecharge = new Callback.CommonCallback<JSONObject>() {
        @Override
        public void onCancelled(CancelledException e) {
            if (null != listener) {
                listener.onErrorResponse(e);
            }
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onSuccess(JSONObject obj) {
            XLog.d("callbackRecharge onSuccess = " + obj + " ; isActive = " + isActive());

            if (!isActive()) {  // 已停止等待
                if (null != listener) {
                    listener.onErrorResponse(new Exception("cancelled"));
                }
                return;
            }

            try {
                int code = obj.getInt("code");
                switch (code) {
                    case 0:
                        orderNo = obj.getString("order_no");
                        final Bitmap qrBitmap = QrCodeEncoder.createQrCode(obj.optString("ticket"), null,
                                Math.min(getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                                        getActivity().getWindowManager().getDefaultDisplay().getHeight()) / 2);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive()) {
                                    showQrCode(qrBitmap);
                                    scheduleQuery();
                                }
                            }
                        });
                        break;
                    default:
                        if (null != listener) {
                            listener.onErrorResponse(new Exception("callbackRecharge code = " + code));
                        }
                        break;
                }
            } catch (Throwable e) {
                if (null != listener) {
                    listener.onErrorResponse(new Exception(e));
                }
            }

        }

        @Override
        public void onError(Throwable e, boolean isOnCallback) {
            if (null != listener) {
                listener.onErrorResponse(new Exception(e));
            }
        }
    };

    /**
     * Handles the createWxQrOrder reply. Each failure path calls stopWaiting before notifying, so
     * the dialog and timeout do not outlive a failed order.
     */
    private Callback.CommonCallback<JSONObject> callbackWxqr = new Callback.CommonCallback<JSONObject>() {
        @Override
        public void onCancelled(CancelledException e) {
            stopWaiting();
            if (null != listener) {
                listener.onErrorResponse(e);
            }
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onSuccess(JSONObject obj) {
            XLog.d("callbackWxqr onSuccess = " + obj + " ; isActive = " + isActive());

            // A reply that arrives after the wait stopped, or while the activity is finishing, is
            // reported as "cancelled" and no QR is drawn.
            if (!isActive()) {  // 已停止等待
                if (null != listener) {
                    listener.onErrorResponse(new Exception("cancelled"));
                }
                return;
            }

            try {
                // Code 0 is success. Any other code, or a reply without code or order_no (getInt
                // and getString throw), ends the wait.
                int code = obj.getInt("code");
                switch (code) {
                    case 0:
                        orderNo = obj.getString("order_no");
                        // The QR side is half the shorter screen dimension; for example, a
                        // 1080x1920 display gives 540 px.
                        final Bitmap qrBitmap = QrCodeEncoder.createQrCode(obj.optString("ticket"), null,
                                Math.min(getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                                        getActivity().getWindowManager().getDefaultDisplay().getHeight()) / 2);
                        // The bitmap is built on the callback thread and shown on the UI thread.
                        // isActive is checked again there because the wait may have stopped in
                        // between.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive()) {
                                    showQrCode(qrBitmap);
                                    // The first poll is queued 3 s after the QR appears.
                                    scheduleQuery();
                                }
                            }
                        });
                        break;
                    default:
                        stopWaiting();
                        if (null != listener) {
                            listener.onErrorResponse(new Exception("callbackWxqr code = " + code));
                        }
                        break;
                }
            } catch (Throwable e) {
                stopWaiting();
                if (null != listener) {
                    listener.onErrorResponse(new Exception(e));
                }
            }
        }

        @Override
        public void onError(Throwable e, boolean isOnCallback) {
            stopWaiting();
            if (null != listener) {
                listener.onErrorResponse(new Exception(e));
            }
        }
    };

    /**
     * The progress dialog is dismissed so the QR is visible. If the layout has no pay container,
     * the bitmap is not shown, although polling still starts.
     */
    private void showQrCode(Bitmap qrBitmap) {
        DialogHelper.dismissDialog();
        XLog.d("imgQR = " + qrImage + " ; bitmap = " + qrBitmap);
        if(payContainer != null){
            payContainer.setVisibility(View.VISIBLE);
            qrImage.setImageBitmap(qrBitmap);
        }
    }

    /**
     * The view is inflated and bound first, so onCreateView returns a view even when a later check
     * fails. In that case the listener gets an error and no wait starts.
     */
    private void setupView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_pay_wx"), container, false);
        bindViews(rootView);

        Intent intent = getActivity().getIntent();
        if (null == intent) {
            if (null != listener) {
                listener.onErrorResponse(new Exception("params is error"));
            }
            return;
        }

        // The listener is looked up with the intent's key. Without KEY_CALLBACK the key is -1.
        callbackKey = intent.getIntExtra("KEY_CALLBACK", -1);
        listener = ListenerRegistry.unregister(callbackKey);

        qrCodeType = intent.getIntExtra("KEY_QRCODE_TYPE", -1);
        // Only 0 and 1 pass. Anything else, including -1 when the extra is missing, reports an
        // error and returns before the wait starts.
        switch (qrCodeType) {
            case 0:
            case 1: // 微信
                break;
            default:
                if (null != listener) {
                    listener.onErrorResponse(new Exception("QRCodeType is error"));
                }
                return;
        }

        goodsId = intent.getStringExtra("KEY_GOODS_ID");
        goodsName = intent.getStringExtra("KEY_GOODS_NAME");
        callbackUrl = intent.getStringExtra("KEY_CALLBACK_URL");
        count = intent.getIntExtra("KEY_COUNT", -1);
        appId = intent.getStringExtra("KEY_APPID");
        unitPrice = intent.getIntExtra("KEY_UNIT_PRICE", -1);
        appOrder = intent.getStringExtra("KEY_APP_ORDER");

        priceText.setText(String.valueOf((float)unitPrice/100));
        goodsNameText.setText(goodsName);
        // This must exist before startWaitingPay posts the timeout to it.
        handler = new Handler();
        startWaitingPay();
    }

    private void bindViews(View rootView) {
        payContainer = rootView.findViewById(ResourceUtil.getId(getActivity(), "weifu_pay"));
        qrImage = rootView.findViewById(ResourceUtil.getId(getActivity(), "wf_erweima"));
        priceText = rootView.findViewById(ResourceUtil.getId(getActivity(), "pay_prices"));
        goodsNameText = rootView.findViewById(ResourceUtil.getId(getActivity(), "pay_googname"));

        testButton = rootView.findViewById(ResourceUtil.getId(getActivity(), "test1"));
        // This button shows the failure dialog (stat 1) directly, with no server reply.
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResultDialog(null, 1);
            }
        });
    }


    /**
     * Only stat 200, 1 and 401 set a title, a status and a confirm action; for each one,
     * confirming finishes the activity and then notifies the listener. Only 200 passes the result
     * to onResponse; the other two send an error. Any other stat leaves the title and status empty
     * and sets no confirm action on this call.
     */
    private void showResultDialog(final JSONObject result, int stat) {
        ConfirmDialog confirmDialog = ConfirmDialog.getInstance(getActivity());
        String title = "";
        String status = "";
        if (stat == 200){
            title = getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "pay_dialog_info_ok"));
            status = "success";
            confirmDialog.setConfirmListener(new BaseDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    XLog.d("支付成功，退出支付界面");
                    getActivity().finish();

                    if (null != listener) {
                        listener.onResponse(result);
                    }
                }
            });
        } else if(stat == 1 ){
            title = getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "pay_dialog_info_err"));
            status = "warning";
            confirmDialog.setConfirmListener(new BaseDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    XLog.d("支付失败，退出支付界面");
                    getActivity().finish();

                    if (null != listener) {
                        listener.onErrorResponse(new Exception("pay failed"));
                    }
                }
            });
        }else if(stat == 401){
            title = getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "pay_dialog_info_err_exception"));
            status = "warning";
            confirmDialog.setConfirmListener(new BaseDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    XLog.d("支付异常,有可能是token 过期导致!，退出支付界面");
                    getActivity().finish();

                    if (null != listener) {
                        listener.onErrorResponse(new Exception("pay_exception"));
                    }
                }
            });
        }
        confirmDialog.setTitle(title);
        // The price appears only on success with a non-negative unitPrice. For example, 1999 shows
        // "19.99" followed by the pay_unit string.
        if (unitPrice >= 0 && "success".equalsIgnoreCase(status)) {
            confirmDialog.setPrice(String.valueOf((float)unitPrice/100)
                    + getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "pay_unit")));
        } else {
            confirmDialog.setPrice("");
        }
        confirmDialog.setStatus(status);
        confirmDialog.show();
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupView runs on every view creation, so a recreated view reads the intent again and
        // starts a new wait.
        setupView(inflater, container);
        return rootView;
    }

    /* ----------------------------------------------------------- */

    private void startPayRequest() {
        // Only type 1 sends an order request.
        switch (qrCodeType) {
            case 1: // 微信
                AccountApi.createWxQrOrder(getActivity(), appId, goodsId, goodsName, unitPrice, count, appOrder,
                        callbackUrl, callbackWxqr);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when the fragment is detached (no activity), when the activity is finishing,
     * or when the wait has stopped. Every reply handler checks it before acting.
     */
    private boolean isActive() {
        boolean isActive;
        if (null == getActivity()) {
            isActive = false;
            XLog.d("Activity is null = " + (null == getActivity()));
        } else {
            XLog.d("isFinishing = " + getActivity().isFinishing() + " ; isWaiting = " + waiting);
            isActive = !getActivity().isFinishing() && waiting;
        }
        return isActive;
    }

    private void startWaitingPay() {
        // Offline, no dialog or timeout is armed. stopWaiting still runs, and the listener gets an
        // error, while the screen stays open.
        boolean isConnected = Util.networkIsConnected(getActivity());
        XLog.d("startWaitingPay isConnected = " + isConnected);
        if (isConnected) {
            String message = getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "progressbar_wait_info"));
            DialogHelper.showDialog(getActivity(), message);
            // Set before the request, so a reply that arrives at once already passes isActive.
            waiting = true;
            // The 300 s timeout is armed before the request, so a request cancelled at once
            // removes it, and it runs regardless of polling progress.
            handler.postDelayed(timeoutTask, 300 * 1000);
            startPayRequest();
        } else {
            stopWaiting();
            if (null != listener) {
                listener.onErrorResponse(new Exception("network is not connected!"));
            }
        }
    }

    /**
     * Removes both pending tasks, so no poll or timeout fires after this. Clearing waiting makes
     * replies still in flight fail isActive.
     */
    private void stopWaiting() {
        handler.removeCallbacks(queryTask);
        handler.removeCallbacks(timeoutTask);
        waiting = false;
        DialogHelper.dismissDialog();
    }

    /**
     * Does exactly what stopWaiting does; it is used on the paid path.
     */
    private void finishWaiting() {
        stopWaiting();
    }

    /**
     * Removing before posting keeps at most one poll pending. This matters because onSuccess with
     * code 0 and onFinished both schedule for the same reply.
     */
    private void scheduleQuery() {
        handler.removeCallbacks(queryTask);
        handler.postDelayed(queryTask, 3 * 1000);
    }

    /**
     * 等待扫码超时,执行的任务
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopWaiting();
            if (null != listener) {
                listener.onErrorResponse(new Exception("wait log in time out!"));
            }
            getActivity().finish();
        }
    };

    /**
     * 查询支付状态,执行的任务
     */
    private Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            // When the fragment is detached, no request is sent and nothing is queued, so polling
            // stops.
            if (null != getActivity()) {
                AccountApi.queryPayOrder(getActivity(), orderNo, callbackQueryPay);
            }
        }
    };

    /**
     * 查询微信扫描结果
     */
    private Callback.CommonCallback<JSONObject> callbackQueryPay = new Callback.CommonCallback<JSONObject>() {
        @Override
        public void onCancelled(CancelledException cex) {
            XLog.w("callbackQueryPay onCancelled" + cex);

            // A cancelled poll is retried after 3 s while active, and the listener is still told,
            // so it can receive several errors during one wait.
            if (isActive()) scheduleQuery();
            if (null != listener) listener.onErrorResponse(cex);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            XLog.w("callbackQueryPay onError isOnCallback = " + isOnCallback, ex);
            XLog.d("--->>> callbackQueryPay get ponse_ex: " + ex.toString());
            // The HTTP status is taken from the exception's text. 401 ends the payment; any other
            // error is retried while active.
            String responseCode = Util.getResponseCodeInEx(ex.toString());
            if (responseCode.equalsIgnoreCase("401")) {
                // A 401 after the wait ended is dropped: the listener has had its result.
                if (!isActive()) return;
                XLog.d("--->>> callbackQueryPay get reponsecode in ex: " + responseCode);
                XLog.d("--->>> callbackQueryPay AccountRepository.deleteAccount ");
                // On 401 the account is signed out locally, the exception dialog is shown, and the
                // wait stops before the listener hears of it.
                AccountStore.logOut(getActivity());
                XLog.d("--->>> callbackQueryPay responseCode == 401 ");
                showResultDialog(null, 401);
                stopWaiting();
                XLog.d("--->>> callbackQueryPay responseCode == 401  end");
                if (null != listener) {
                    listener.onErrorResponse(new Exception(ex));
                }
            } else {
                if (isActive()) scheduleQuery();
                if (null != listener) listener.onErrorResponse(new Exception(ex));
            }
        }

        @Override
        public void onFinished() {
            // Runs after each of the other callbacks. After a paid, failed or 401 outcome, waiting
            // is already false, so nothing more is queued.
            if (isActive()) scheduleQuery();
        }

        @Override
        public void onSuccess(JSONObject resp) {
            XLog.d("callbackQueryPay onSuccess = " + resp + " ; isActive = " + isActive());
            if (isActive()) {   // 结果有效
                try {
                    int code = resp.getInt("code");
                    XLog.i("callbackQueryPay code = " + code);
                    switch (code) {
                        // Unpaid: poll again in 3 s.
                        case 0: // 未付款
                            scheduleQuery();
                            break;
                        case 200:   // 已付款
                            // The wait stops before the dialog opens, so onFinished queues no
                            // further poll. The listener gets the result only when the user
                            // confirms.
                            finishWaiting();
                            showResultDialog(resp, code);

                            break;
                        case 1: // 支付失败
                            showResultDialog(resp, code);
                            stopWaiting();
                            break;
                        // Unknown codes neither stop nor queue a poll here; onFinished's
                        // reschedule keeps polling until the timeout.
                        default:
                            break;
                    }
                } catch (Throwable ex) {
                    XLog.w("callbackQueryPay onSuccess error", ex);
                    scheduleQuery();
                }
            } else {
                // A reply that arrives after the wait ended is reported as "cancelled" without
                // touching any state.
                if (null != listener) {
                    listener.onErrorResponse(new Exception("cancelled"));
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends a wait still running and tells the listener at once; replies
        // still in flight then reach no one.
        if (waiting) {
            stopWaiting();
            if (null != listener) {
                listener.onErrorResponse(new Exception("cancelled"));
            }
        }
        listener = null;
    }
}
