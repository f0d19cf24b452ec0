/*
 * Drives the public SelvalixAccountManager calls end to end under Robolectric against the test
 * account server: QR log-in, account listing and switching, token refresh, log-out and payWxqr
 * payment. Each test starts the server and inits the manager in setUp. It then steps the main
 * looper with waitFor and advance, so polls and time-outs run on demand. Several asserts read a
 * listener's result right after a call, which requires that call to answer synchronously. Accounts
 * are checked through AccountStore.
 */
package com.selvalix.accounts;

import static com.selvalix.TestSupport.advance;
import static com.selvalix.TestSupport.confirmResult;
import static com.selvalix.TestSupport.logIn;
import static com.selvalix.TestSupport.resultConfirm;
import static com.selvalix.TestSupport.server;
import static com.selvalix.TestSupport.shownPay;
import static com.selvalix.TestSupport.startLogIn;
import static com.selvalix.TestSupport.startedActivity;
import static com.selvalix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvalix.TestSupport.AccountResult;
import com.selvalix.TestSupport.Result;
import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.account.LogInActivity;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.common.ResourceUtil;
import com.selvalix.accounts.common.XLog;
import com.selvalix.accounts.http.ApiConfig;
import com.selvalix.accounts.pay.PayActivity;
import com.selvalix.stubs.AccountServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelvalixAccountManagerTest {
    private Application app;
    private AccountServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = server();
        SelvalixAccountManager.init(app);
    }

    /**
     * Runs the main looper until the listener gets either answer, then returns the response, which
     * is null on error.
     */
    private static <T> T await(Result<T> result) {
        waitFor(() -> result.done);
        return result.response;
    }

    @Test
    public void logInShowsQrAndKeepsTheConfirmedAccount() {
        // logIn scans as the given user and waits for the listener. The expected nickname is
        // "nick_" plus the username.
        SelvalixAccount account = logIn("alice");
        assertEquals("alice", account.username);
        assertEquals("nick_alice", account.nickname);
        assertNotNull(account.token);
        assertEquals(account.token, AccountStore.getCurrentAccount(app).token);
    }

    @Test
    public void logInEndsWithAnErrorOnExpiredQrOrNoNetwork() {
        AccountResult expired = new AccountResult();
        LogInActivity activity = startLogIn(app, expired);
        // Expiring the uid the screen polls and advancing 3 s lets one poll see the expired QR.
        // That poll ends the log-in with "qr is invalid" and stores no account.
        server.expire(server.lastUid());
        advance(3);
        waitFor(() -> expired.done);
        assertEquals("qr is invalid", expired.error.getMessage());
        assertTrue(activity.isFinishing());
        assertNull(AccountStore.getCurrentAccount(app));

        // With no active network, the screen is already finishing and the error is already set by
        // the time logIn returns, without any waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AccountResult offline = new AccountResult();
        SelvalixAccountManager.logIn(app, offline);
        assertTrue(startedActivity(LogInActivity.class).isFinishing());
        assertEquals("network is not connected!", offline.error.getMessage());
    }

    @Test
    public void logInEndsAtOnceWhenItsQrRequestFailsOrTheScreenIsLeft() {
        AccountResult failed = new AccountResult();
        LogInActivity activity;
        server.setDown(true);
        try {
            SelvalixAccountManager.logIn(app, failed);
            activity = startedActivity(LogInActivity.class);
            waitFor(() -> failed.done);
        } finally {
            server.setDown(false);
        }
        assertTrue(activity.isFinishing());
        Exception error = failed.error;
        // Advancing 180 s lets any pending poll or time-out run. Finding the same error object
        // afterwards shows that none of them called the listener again.
        advance(180);
        assertSame(error, failed.error);

        AccountResult left = new AccountResult();
        activity = startLogIn(app, left);
        // Leaving by back finishes the screen and reports "cancelled" at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("cancelled", left.error.getMessage());
    }

    @Test
    public void getAccountRefreshesTheTokenAndDropsARejectedAccount() {
        SelvalixAccount account = logIn("bob");
        Result<SelvalixAccount> current = new Result<>();
        SelvalixAccountManager.getAccount(app, current);
        // getAccount does not just return the stored account: the test requires a new token, which
        // must also be saved as current.
        assertNotEquals(account.token, await(current).token);
        assertEquals(current.response.token, AccountStore.getCurrentAccount(app).token);

        // a token that the server doesn't know gets a 401
        AccountStore.saveAccount(app, "ghost", "{\"username\":\"ghost\",\"token\":\"forged\"}");
        Result<SelvalixAccount> rejected = new Result<>();
        SelvalixAccountManager.getAccount(app, rejected);
        waitFor(() -> rejected.done);
        assertNotNull(rejected.error);
        // The 401 for the forged token must also remove that account from the store.
        assertNull(AccountStore.findAccount(app, "ghost"));

        Result<SelvalixAccount> none = new Result<>();
        SelvalixAccountManager.getAccount(app, none);
        // With the rejected account gone there is no current account, and the expected
        // NullPointerException arrives before getAccount returns.
        assertTrue(none.error instanceof NullPointerException);
    }

    @Test
    public void accountsAreListedAndSwitched() {
        logIn("carol");
        logIn("dave");
        Result<List<SelvalixAccount>> accounts = new Result<>();
        // getAccounts answers at once, since its response is read below without waiting. Both
        // log-ins are listed, and the later one stays current until switchAccount picks one by
        // username.
        SelvalixAccountManager.getAccounts(app, accounts);
        List<String> names = new ArrayList<>();
        for (SelvalixAccount account : accounts.response) {
            names.add(account.username);
        }
        assertTrue(names.contains("carol") && names.contains("dave") && names.size() == 2);
        assertEquals("dave", AccountStore.getCurrentAccount(app).username);
        SelvalixAccountManager.switchAccount(app, "carol");
        assertEquals("carol", AccountStore.getCurrentAccount(app).username);
    }

    @Test
    public void refreshTokenAndUserInfoKeepTheAccountUsable() throws Exception {
        SelvalixAccount account = logIn("erin");
        Result<JSONObject> refreshed = new Result<>();
        SelvalixAccountManager.refreshToken(app, "erin", refreshed);
        // refreshToken answers with JSON whose token field holds the new token, and that token
        // also becomes the stored current token.
        String token = await(refreshed).getString("token");
        assertNotEquals(account.token, token);
        assertEquals(token, AccountStore.getCurrentAccount(app).token);

        AccountResult info = new AccountResult();
        SelvalixAccountManager.refreshUserInfo(app, info);
        // Refreshing user info updates the nickname but must leave the refreshed token in place.
        assertEquals("nick_erin", await(info).nickname);
        assertEquals(token, AccountStore.getCurrentAccount(app).token);
    }

    @Test
    public void logOutRemovesTheLocalAccountBeforeTheServerAnswers() {
        logIn("frank");
        Result<JSONObject> reply = new Result<>();
        SelvalixAccountManager.logOut(app, reply);
        // Both checks run before waiting, so the local account must be gone as soon as logOut
        // returns. Waiting afterwards lets the server call finish inside this test.
        assertNull(AccountStore.getCurrentAccount(app));
        assertNull(AccountStore.findAccount(app, "frank"));
        waitFor(() -> reply.done);
    }

    /** Asks the SDK to pay 19.99. */
    private void pay(Result<JSONObject> result) {
        SelvalixAccountManager.payWxqr(app, "appid", "good_1", "月卡", 1999, 1, "order_1",
                "https://demo.example/cb", result);
    }

    /** Starts a pay for 19.99 and waits until its QR code shows. */
    private PayActivity startPay(Result<JSONObject> result) {
        pay(result);
        PayActivity activity = shownPay();
        // The 1999 passed to pay must show as "19.99", with two decimal places.
        assertEquals("19.99", ((TextView) activity.findViewById(ResourceUtil.getId(activity, "pay_prices"))).getText().toString());
        return activity;
    }

    private static int unpaidAnswers() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each log line "callbackQueryPay code = 0" counts as one unpaid poll answer, across
            // all captured logs.
            count += "callbackQueryPay code = 0".equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void payPollsUntilPaidThenConfirmsToTheListener() throws Exception {
        logIn("grace");
        Result<JSONObject> result = new Result<>();
        PayActivity activity = startPay(result);
        // Each 3 s advance lets one poll run. After two, two unpaid answers are logged and the
        // listener has still not been called.
        advance(3);
        waitFor(() -> unpaidAnswers() == 1);
        advance(3);
        waitFor(() -> unpaidAnswers() == 2);
        assertFalse(result.done);

        server.markPaid(server.lastOrderNo());
        advance(3);
        // Once the order is paid, the result dialog shows, but the listener waits for the confirm
        // click. That click finishes the screen and delivers code 200.
        View confirm = resultConfirm(activity);
        assertFalse(result.done);
        confirm.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(200, result.response.getInt("code"));
    }

    @Test
    public void payEndsWithAnErrorWhenFailedOrRejected() throws Exception {
        logIn("heidi");
        Result<JSONObject> failed = new Result<>();
        PayActivity activity = startPay(failed);
        // A failed order reaches the listener as "pay failed", and confirming its dialog closes
        // the screen.
        server.markFailed(server.lastOrderNo());
        advance(3);
        confirmResult(activity);
        assertEquals("pay failed", failed.error.getMessage());

        // the server forgets the token: the next query gets a 401 and the account is logged out
        Result<JSONObject> rejected = new Result<>();
        activity = startPay(rejected);
        // Logs the token out on the server directly, sending the current token as the Basic auth
        // user name with an empty password.
        HttpURLConnection logOut = (HttpURLConnection) new URL(ApiConfig.BASE_URL + "/login/logout").openConnection();
        logOut.setRequestMethod("POST");
        logOut.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (AccountStore.getCurrentAccount(app).token + ":").getBytes()));
        assertEquals(200, logOut.getResponseCode());
        advance(3);
        waitFor(() -> rejected.done);
        // The rejected poll logs the account out locally and ends the listener. The result dialog
        // still shows and must be confirmed to close the screen.
        assertNull(AccountStore.getCurrentAccount(app));
        confirmResult(activity);
    }

    @Test
    public void payEndsItsWaitAtOnceWhenTheOrderFailsOrTheScreenIsLeft() {
        // no account, so the order is cancelled before it is sent
        Result<JSONObject> refused = new Result<>();
        pay(refused);
        PayActivity activity = startedActivity(PayActivity.class);
        // With no account, the error is already set when pay returns, and the latest dialog is not
        // showing.
        assertEquals("token error", refused.error.getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Five minutes later the error is unchanged and the screen is still open, so nothing polls
        // or times out for a refused order.
        advance(300);
        assertEquals("token error", refused.error.getMessage());
        assertFalse(activity.isFinishing());

        logIn("ivy");
        Result<JSONObject> left = new Result<>();
        activity = startPay(left);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("cancelled", left.error.getMessage());
        // After back, 300 s pass without the cancelled result being replaced.
        advance(300);
        assertEquals("cancelled", left.error.getMessage());
    }

    @Test
    public void aRecreatedPayScreenIsLeftWithOneBack() {
        logIn("jack");
        pay(new Result<>());
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, intent).setup();
        // Recreation builds a new activity instance, and a single back on it must finish it.
        controller.recreate();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aResultDialogLeftWithoutConfirmIsNotShownForTheNextPay() {
        logIn("kate");
        PayActivity first = startPay(new Result<>());
        server.markFailed(server.lastOrderNo());
        advance(3);
        resultConfirm(first);
        // The first result dialog is dismissed without its confirm button before the screen is
        // left.
        ShadowDialog.getLatestDialog().dismiss();
        first.onBackPressed();
        assertTrue(first.isFinishing());

        PayActivity second = startPay(new Result<>());
        server.markPaid(server.lastOrderNo());
        advance(3);
        resultConfirm(second);
        // The dialog's context wraps the activity it belongs to, so this proves the shown dialog
        // is the second screen's and not one left over from the first.
        assertSame(second, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void setDebugSwitchesTheLogPriority() {
        // The two-argument setDebug turns verbose logging on, and the one-argument form sets INFO.
        SelvalixAccountManager.setDebug(app, true);
        assertEquals(Log.VERBOSE, XLog.PRIORITY);
        SelvalixAccountManager.setDebug(false);
        assertEquals(Log.INFO, XLog.PRIORITY);
        assertEquals("1.1.6", SelvalixAccountManager.getSDKVersionName());
        assertEquals(2017032101, SelvalixAccountManager.getSDKVerisonCode());
    }
}
