/*
 * Drives SelvalixTvPayAdapter as the game would and reads the messages it sends to
 * SelvalixPayRoot. These are LoginResult after init or logIn and PayResult after pay; paying
 * without an account gives a toast and the log-in screen instead. setUp resets the adapter's
 * static account and builds a DangBeiActivity as the game's activity, which init then receives.
 * Log-ins and payments complete by changing state on the account server and advancing time 3
 * seconds so the screens' polling picks it up. Unity gets JSON on success and the bare string 0 on
 * expiry or failure.
 */
package com.selvalix.pay.orbbectv;

import static com.selvalix.TestSupport.advance;
import static com.selvalix.TestSupport.confirmResult;
import static com.selvalix.TestSupport.logIn;
import static com.selvalix.TestSupport.scanAs;
import static com.selvalix.TestSupport.server;
import static com.selvalix.TestSupport.shownLogIn;
import static com.selvalix.TestSupport.shownPay;
import static com.selvalix.TestSupport.startedActivity;
import static com.selvalix.TestSupport.unityMessages;
import static com.selvalix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.util.Log;

import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.account.LogInActivity;
import com.selvalix.accounts.common.XLog;
import com.selvalix.accounts.pay.PayActivity;
import com.selvalix.sdk.dangbei.DangBeiActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Unity game's part is played by the test: it calls the adapter and reads what Unity gets. */
@RunWith(RobolectricTestRunner.class)
public class SelvalixTvPayAdapterTest {
    /**
     * The game's activity, rebuilt before each test and passed to init.
     */
    private DangBeiActivity game;

    @Before
    public void setUp() {
        // Prepares the account server before any request is made.
        server();
        // the adapter keeps the account of earlier games in the same process
        ReflectionHelpers.setStaticField(SelvalixTvPayAdapter.class, "account", null);
        game = Robolectric.setupActivity(DangBeiActivity.class);
    }

    /** The last message that Unity got for method, waiting for it. */
    private static String lastToUnity(String method) {
        // Unity messages are recorded as object.method: payload, so the prefix selects one
        // SelvalixPayRoot method and is cut off to leave the payload.
        String prefix = "SelvalixPayRoot." + method + ": ";
        // Waits until at least one matching message exists, which also ensures that the backward
        // loop below finds one and ends.
        waitFor(() -> unityMessages().stream().anyMatch(m -> m.startsWith(prefix)));
        List<String> messages = unityMessages();
        // Scans from the newest message back, so a later LoginResult, such as the 0 after an
        // expired log-in, replaces an earlier one.
        for (int i = messages.size() - 1; ; i--) {
            if (messages.get(i).startsWith(prefix)) {
                return messages.get(i).substring(prefix.length());
            }
        }
    }

    @Test
    public void initWithoutAccountLogsInThroughTheQrScreen() throws Exception {
        // With no stored account, init opens the QR log-in screen, and scanAs completes the log-in
        // as uma.
        SelvalixTvPayAdapter.init(game, "appkey");
        scanAs(shownLogIn(), "uma");
        JSONObject result = new JSONObject(lastToUnity("LoginResult"));
        assertEquals(0, result.getInt("code"));
        assertEquals("uma", result.getString("username"));
        // The token sent to Unity equals the one now stored for the current account.
        assertEquals(AccountStore.getCurrentAccount(game).token, result.getString("token"));
    }

    @Test
    public void initSendsTheStoredAccountAndAnExpiredLogInSendsZero() throws Exception {
        // With vera already stored, init sends her account straight away, with no QR screen.
        logIn("vera");
        SelvalixTvPayAdapter.init(game, "appkey");
        JSONObject result = new JSONObject(lastToUnity("LoginResult"));
        assertEquals("vera", result.getString("username"));
        assertEquals(AccountStore.getCurrentAccount(game).token, result.getString("token"));

        // An explicit logIn shows the QR screen again. Expiring its uid and advancing 3 seconds
        // makes this log-in fail, so the newest LoginResult becomes 0.
        SelvalixTvPayAdapter.logIn();
        shownLogIn();
        server().expire(server().lastUid());
        advance(3);
        waitFor(() -> "0".equals(lastToUnity("LoginResult")));
    }

    private static HashMap<String, String> order(String id) {
        // Builds the order map that pay reads. orderId is game_ plus id, so id gem_1 gives
        // game_gem_1, and the price 600 with count 2 must reach the pay screen as the int extras
        // 600 and 2.
        HashMap<String, String> order = new HashMap<>();
        order.put("id", id);
        order.put("name", "宝石");
        order.put("price", "600");
        order.put("count", "2");
        order.put("orderId", "game_" + id);
        order.put("notifyUrl", "https://game.example/notify");
        return order;
    }

    /** Pays for order and waits for the pay screen's QR code. */
    private static PayActivity pay(HashMap<String, String> order) {
        // The adapter opens the pay screen with the order's price and count as int extras and
        // init's appkey as the app id. The -1 defaults make a missing extra fail the check.
        SelvalixTvPayAdapter.pay(order);
        PayActivity screen = shownPay();
        Intent intent = screen.getIntent();
        assertEquals(600, intent.getIntExtra("KEY_UNIT_PRICE", -1));
        assertEquals(2, intent.getIntExtra("KEY_COUNT", -1));
        assertEquals("appkey", intent.getStringExtra("KEY_APPID"));
        return screen;
    }

    @Test
    public void paySendsTheResultJsonWhenPaidAndZeroWhenFailed() throws Exception {
        // wendy logs in before init, and the first LoginResult is awaited so that init has
        // finished before paying.
        logIn("wendy");
        SelvalixTvPayAdapter.init(game, "appkey");
        lastToUnity("LoginResult");

        PayActivity screen = pay(order("gem_1"));
        server().markPaid(server().lastOrderNo());
        advance(3);
        confirmResult(screen);
        JSONObject result = new JSONObject(lastToUnity("PayResult"));
        // For a paid order the JSON carries code 0 as a string, together with the good's id and
        // name and the game's order id from the map.
        assertEquals("0", result.getString("code"));
        assertEquals("gem_1", result.getString("goodID"));
        assertEquals("宝石", result.getString("goodName"));
        assertEquals("game_gem_1", result.getString("appOrder"));

        // A second order, marked failed on the server, makes the newest PayResult the bare string
        // 0.
        screen = pay(order("gem_2"));
        server().markFailed(server().lastOrderNo());
        advance(3);
        confirmResult(screen);
        assertEquals("0", lastToUnity("PayResult"));
    }

    @Test
    public void payWithoutAccountAsksForLogIn() {
        // startedActivity is checked after init and again after pay, so both log-in starts are
        // verified.
        SelvalixTvPayAdapter.init(game, "appkey");
        startedActivity(LogInActivity.class);
        SelvalixTvPayAdapter.pay(order("gem_3"));
        // Paying with no account shows this toast and starts the log-in screen instead of a pay
        // screen.
        assertEquals("请登录后操作！", ShadowToast.getTextOfLatestToast());
        startedActivity(LogInActivity.class);
    }

    @Test
    public void logOutRemovesTheAccountAndDebugAndVersionsComeFromTheSdk() {
        logIn("xavier");
        SelvalixTvPayAdapter.init(game, "appkey");
        lastToUnity("LoginResult");
        // logOut clears the current account at once; its success toast arrives later, which is why
        // the test waits for it.
        SelvalixTvPayAdapter.logOut();
        assertNull(AccountStore.getCurrentAccount(game));
        waitFor(() -> "登出操作成功！".equals(ShadowToast.getTextOfLatestToast()));
        // After log-out, pay behaves as it does with no account.
        SelvalixTvPayAdapter.pay(order("gem_4"));
        assertEquals("请登录后操作！", ShadowToast.getTextOfLatestToast());
        startedActivity(LogInActivity.class);

        // setDebug maps to XLog.PRIORITY as the demo's debug buttons do: VERBOSE for true, INFO
        // for false.
        SelvalixTvPayAdapter.setDebug(true);
        assertEquals(Log.VERBOSE, XLog.PRIORITY);
        SelvalixTvPayAdapter.setDebug(false);
        assertEquals(Log.INFO, XLog.PRIORITY);
        // The adapter's version getters return the same values as SelvalixAccountManager's.
        assertEquals(SelvalixAccountManager.getSDKVersionName(), SelvalixTvPayAdapter.getSDKVersionName());
        assertEquals(SelvalixAccountManager.getSDKVerisonCode(), SelvalixTvPayAdapter.getSDKVerisonCode());
    }
}
