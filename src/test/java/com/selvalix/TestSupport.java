package com.selvalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.account.LogInActivity;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.common.ResourceUtil;
import com.selvalix.accounts.http.Response;
import com.selvalix.accounts.pay.PayActivity;
import com.selvalix.stubs.AccountServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the account server stand-in, waiting on the main looper (where xUtils
 * hands its callbacks), the messages sent to Unity, and a listener that keeps what it got.
 */
public final class TestSupport {

    public static AccountServer server() {
        try {
            return AccountServer.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets delayed tasks of the main looper (polls, time-outs) run. */
    public static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The activity that the SDK last started from the application, created and shown. */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getName() + " but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the QR log-in from context and waits until its QR code shows. */
    public static LogInActivity startLogIn(Context context, AccountResult result) {
        SelvalixAccountManager.logIn(context, result);
        return shownLogIn();
    }

    /** The QR log-in screen that was started, once its QR code shows. */
    public static LogInActivity shownLogIn() {
        LogInActivity activity = startedActivity(LogInActivity.class);
        ImageView qr = activity.findViewById(ResourceUtil.getId(activity, "img_qr"));
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    /** Confirms the log-in on the QR screen as the phone would, and lets the screen poll it. */
    public static void scanAs(LogInActivity activity, String username) {
        server().scan(server().lastUid(), username);
        advance(3);
        waitFor(() -> activity.isFinishing());
    }

    /** Logs username in through the SDK's QR screen. */
    public static SelvalixAccount logIn(String username) {
        AccountResult result = new AccountResult();
        scanAs(startLogIn(RuntimeEnvironment.getApplication(), result), username);
        waitFor(() -> result.done);
        return result.response;
    }

    /** The pay screen that was started, once its QR code shows. */
    public static PayActivity shownPay() {
        PayActivity activity = startedActivity(PayActivity.class);
        ImageView qr = activity.findViewById(ResourceUtil.getId(activity, "wf_erweima"));
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    /** The pay result dialog's confirm button, once the dialog shows. */
    public static View resultConfirm(Activity activity) {
        int id = ResourceUtil.getId(activity, "pay_recharge_confirm");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!dialog.isShowing()) {
            throw new AssertionError("result dialog not showing");
        }
        return dialog.findViewById(id);
    }

    /** Confirms the pay result, which closes the pay screen. */
    public static void confirmResult(Activity activity) {
        resultConfirm(activity).performClick();
        if (!activity.isFinishing()) {
            throw new AssertionError("pay screen still open");
        }
    }

    /** Runs the DangBei pay screen that game started for result, hands its result back, returns its intent. */
    public static Intent answerDangBeiPay(Activity game) {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        Activity payScreen = Robolectric.buildActivity(DangBeiPayActivity.class, started.intent).create().get();
        shadowOf(game).receiveResult(started.intent, shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
        return started.intent;
    }

    /** Each UnitySendMessage as "object.method: message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static class Result<T> implements Response.Listener<T> {
        public boolean done;
        public T response;
        public Exception error;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(Exception exception) {
            error = exception;
            done = true;
        }
    }

    public static final class AccountResult extends Result<SelvalixAccount>
            implements Response.AccountListener {
    }
}
