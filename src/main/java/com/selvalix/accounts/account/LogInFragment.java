/*
 * Runs a QR-code login: it fetches a login ticket, draws it as a QR image, then polls the server
 * every three seconds until the scan is confirmed, the code expires or three minutes pass. The
 * waiting flag, set in startWaitingLogIn and cleared in stopWaiting, gates each callback through
 * isActive, so replies arriving after the wait ended are dropped or reported as cancelled. Timers
 * run on one Handler, and each ending path calls stopWaiting, which also finishes the host
 * activity. Outcomes go to an AccountListener looked up by the KEY_CALLBACK intent extra.
 */
package com.selvalix.accounts.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvalix.accounts.common.DialogHelper;
import com.selvalix.accounts.common.ListenerRegistry;
import com.selvalix.accounts.common.ResourceUtil;
import com.selvalix.accounts.common.Util;
import com.selvalix.accounts.common.XLog;
import com.selvalix.accounts.http.AccountApi;
import com.selvalix.accounts.http.Response;
import com.selvalix.accounts.qrcode.QrCodeEncoder;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class LogInFragment extends Fragment {

    private ImageView qrImage;

    private LinearLayout chooseLayout;
    private View rootView;
    /**
     * Stays -1 when the intent carries no KEY_CALLBACK extra.
     */
    private int callbackKey;
    /**
     * Null when nothing is registered under the key or the object is not an AccountListener; every
     * report checks for that.
     */
    private Response.AccountListener listener;

    /****轮询相关****/
    private Handler handler;
    private boolean waiting;// 等待登录中
    /**
     * Login id from the ticket reply, sent with each status poll; set before the first poll is
     * scheduled.
     */
    private String uid;

    public static LogInFragment newInstance() {
        return new LogInFragment();
    }

    /**
     * Before the views are bound chooseLayout is null, and then only the dialog is dismissed.
     */
    private void showQrCode(Bitmap bitmap) {
        DialogHelper.dismissDialog();
        XLog.d("imgQR = " + qrImage + " ; bitmap = " + bitmap);
        if (chooseLayout != null) {
            chooseLayout.setVisibility(View.VISIBLE);
            qrImage.setImageBitmap(bitmap);
        }
    }

    private void setupView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        callbackKey = getActivity().getIntent().getIntExtra("KEY_CALLBACK", -1);
        final Response.Listener registered = ListenerRegistry.unregister(callbackKey);
        if (registered != null && registered instanceof Response.AccountListener) {
            listener = (Response.AccountListener) registered;
        }
        // Must exist before startWaitingLogIn, which posts the timeout and may call stopWaiting;
        // created on the UI thread, so poll and timeout runnables run there too.
        handler = new Handler();
        // Starts before inflation; a failure here calls stopWaiting while chooseLayout is still
        // null, which hideQrLayout tolerates.
        startWaitingLogIn();
        rootView = layoutInflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_log_in"), viewGroup, false);
        bindViews(rootView);
    }

    private void bindViews(View view) {
        qrImage = view.findViewById(ResourceUtil.getId(getActivity(), "img_qr"));
        chooseLayout = view.findViewById(ResourceUtil.getId(getActivity(), "choose_log_in"));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setupView(inflater, container);
        return rootView;
    }

    /**
     * Saves the raw reply so it becomes the present account, then reads it back so the listener
     * gets the stored, parsed value; a reply without username or token saves nothing and reports
     * null. stopWaiting runs before the report and clears waiting, so onDestroy does not also
     * report cancelled.
     */
    private void onLoginSuccess(JSONObject resp) {
        String username = resp.optString("username");
        String token = resp.optString("token");//token
        SelvalixAccount account = null;
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(token)) {
            AccountStore.saveAccount(getActivity(), username, resp.toString());
            account = AccountStore.getCurrentAccount(getActivity());
        }
        stopWaiting();
        if (listener != null) {
            listener.onResponse(account);
        }
    }

    private Callback.CommonCallback<JSONObject> qrCallback = new Callback.CommonCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject resp) {
            XLog.d("callbackRequestQRCode onSuccess = " + resp + " ; isActive = " + isActive());
            // A reply after the wait ended or while the activity is finishing is reported as
            // cancelled and never touches the UI.
            if (!isActive()) {
                if (listener != null) {
                    listener.onErrorResponse(new Exception("cancelled"));
                }
                return;
            }
            try {
                int code = resp.getInt("code");
                if (code == 0) {
                    String qrcode = resp.optString("ticket");//获取二维码ticket
                    String loginUid = resp.optString("uid");//登录需要的参数
                    if (TextUtils.isEmpty(qrcode)) {
                        XLog.w("requestQRCode qrticket is null");
                        stopWaiting();
                        if (listener != null) {
                            listener.onErrorResponse(new Exception("requestQRCode qrticket is null"));
                        }
                        return;
                    }
                    if (TextUtils.isEmpty(loginUid)) {
                        XLog.w("requestQRCode uid is null");
                        stopWaiting();
                        if (listener != null) {
                            listener.onErrorResponse(new Exception("requestQRCode qrticket is null"));
                        }
                        return;
                    }
                    uid = loginUid;
                    // The QR side is half the shorter screen side: a 1080 by 1920 display gives
                    // 540 px.
                    int shortSide = Math.min(getActivity().getWindowManager().getDefaultDisplay().getWidth(), getActivity().getWindowManager().getDefaultDisplay().getHeight());
                    final Bitmap bitmap = QrCodeEncoder.createQrCode(qrcode, null, shortSide / 2);
                    // The recheck drops the image if the wait ended before this runs, and the
                    // first poll is scheduled only once the QR is shown.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActive()) {
                                showQrCode(bitmap);
                                schedulePoll();
                            }
                        }
                    });
                } else {
                    stopWaiting();
                    if (listener != null) {
                        listener.onErrorResponse(new Exception("callbackRequestQRCode code = " + code));
                    }
                }
            } catch (Throwable th) {
                stopWaiting();
                if (listener != null) {
                    listener.onErrorResponse(new Exception(th));
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            stopWaiting();
            if (listener != null) {
                listener.onErrorResponse(new Exception(ex));
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (listener != null) {
                listener.onErrorResponse(cex);
            }
        }

        @Override
        public void onFinished() {
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopWaiting();
            if (listener != null) {
                listener.onErrorResponse(new Exception("wait log in time out!"));
            }
        }
    };

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the wait has ended, so a poll still queued then sends no request.
            if (isActive()) {
                AccountApi.queryQrLogin(uid, loginCallback);
            }
        }
    };

    private Callback.CommonCallback<JSONObject> loginCallback = new Callback.CommonCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject resp) {
            XLog.d("callbackQueryLogIn onSuccess = " + resp + " ; isActive = " + isActive());
            if (isActive()) {
                try {
                    int status = resp.getInt("code");
                    XLog.i("callbackQueryLogIn code = " + status);
                    // 0 is success, 99 still pending and 1 an expired code; any other code
                    // schedules no further poll, so only the timeout then ends the wait.
                    switch (status) {
                        case 0:
                            onLoginSuccess(resp);
                            break;
                        case 99:
                            schedulePoll();
                            break;
                        case 1:/** 二维码失效 **/
                            if (listener != null) {
                                listener.onErrorResponse(new Exception("qr is invalid"));
                            }
                            stopWaiting();
                            break;
                        default:
                            break;
                    }
                } catch (Throwable th) {
                    // A reply that cannot be read is retried at the next interval.
                    XLog.w("callbackQueryLogIn onSuccess error", th);
                    schedulePoll();
                }
            } else {
                if (listener != null) {
                    listener.onErrorResponse(new Exception("cancelled"));
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            XLog.w("callbackQueryLogIn onError isOnCallback = " + isOnCallback, ex);
            // While waiting, errors are retried at the next poll interval; once inactive they are
            // reported instead.
            if (isActive()) {
                schedulePoll();
            } else {
                if (listener != null) {
                    listener.onErrorResponse(new Exception(ex));
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (isActive()) {
                schedulePoll();
            } else {
                if (listener != null) {
                    listener.onErrorResponse(cex);
                }
            }
        }

        @Override
        public void onFinished() {
        }
    };

    private void requestQrCode() {
        AccountApi.requestWxQrLogin(qrCallback);
    }

    private boolean isActive() {
        boolean isActive = false;
        if (getActivity() == null) {
            XLog.d("Activity is null = " + (getActivity() == null));
        } else {
            XLog.d("isFinishing = " + getActivity().isFinishing() + " ; isWaiting = " + waiting);
            // True only while the activity exists, is not finishing and waiting is set.
            isActive = !getActivity().isFinishing() && waiting;
        }
        return isActive;
    }

    private void startWaitingLogIn() {
        final boolean isConnected = Util.networkIsConnected(getActivity());
        XLog.d("startWaitingLogIn isConnected = " + isConnected);
        if (isConnected) {
            String message = getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "progressbar_wait_info"));
            DialogHelper.showDialog(getActivity(), message);
            waiting = true;
            requestQrCode();
            // 180 * 1000 ms is three minutes; stopWaiting removes this task when the wait ends
            // sooner.
            handler.postDelayed(timeoutTask, 180 * 1000);//3分钟
        } else {
            stopWaiting();
            if (listener != null) {
                listener.onErrorResponse(new Exception("network is not connected!"));
            }
        }
    }

    private void stopWaiting() {
        // Removing both runnables first stops a queued poll or timeout firing after the wait ends;
        // finishing the activity below closes the screen on every ending, success included.
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(timeoutTask);
        waiting = false;
        DialogHelper.dismissDialog();
        hideQrLayout();
        if(getActivity()!=null)
        {
            getActivity().finish();
        }
    }

    private void schedulePoll() {
        // Removing first keeps at most one poll queued, even if two replies both reschedule.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 3000);//3秒轮询
    }

    private void hideQrLayout() {
        if (null != chooseLayout) {
            chooseLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen, as with Back, ends a wait still running and tells the listener at
        // once; replies still in flight then reach no one.
        if (waiting) {
            stopWaiting();
            if (listener != null) {
                listener.onErrorResponse(new Exception("cancelled"));
            }
        }
        listener = null;
    }
}
