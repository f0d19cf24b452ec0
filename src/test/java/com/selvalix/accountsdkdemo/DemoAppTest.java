/*
 * Checks the demo app's three screens against the account server. The main screen is checked for
 * its version text, debug switches and navigation, and the account screen for log-in, the account
 * list, switching, token and user-info refresh, log-out and error display. The pay screen is
 * checked for its goods list and its result for a paid and for a failed order. setUp gets the
 * server and initialises SelvalixAccountManager before each test, so every screen built afterwards
 * finds the SDK set up. Asynchronous results are awaited with waitFor on a view's text rather than
 * read at once.
 */
package com.selvalix.accountsdkdemo;

import static com.selvalix.TestSupport.advance;
import static com.selvalix.TestSupport.confirmResult;
import static com.selvalix.TestSupport.logIn;
import static com.selvalix.TestSupport.scanAs;
import static com.selvalix.TestSupport.server;
import static com.selvalix.TestSupport.shownLogIn;
import static com.selvalix.TestSupport.shownPay;
import static com.selvalix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.account.AccountStore;
import com.selvalix.accounts.account.SelvalixAccount;
import com.selvalix.accounts.common.ResourceUtil;
import com.selvalix.accounts.common.XLog;
import com.selvalix.accounts.pay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {

    @Before
    public void setUp() {
        // Called for its effect of setting up the account server before any screen makes a
        // request; tests fetch the server again where they need it.
        server();
        // as MainActivity, where the demo starts, does
        SelvalixAccountManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the text of the TextView with that id in activity as a String, so that it can be
     * compared with equals and startsWith.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsVersionsSwitchesDebugAndOpensTheTestScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The version view joins the SDK and demo versions with a newline, so it is compared as
        // one string.
        assertEquals("SDK版本 : 1.1.6\nDemo版本 : 0.3.1", text(main, R.id.txt_version));

        // Each debug button both sets XLog.PRIORITY (VERBOSE when opened, INFO when closed) and
        // toasts the new state, and the test checks both.
        main.findViewById(R.id.btn_test_debug_open).performClick();
        assertEquals(Log.VERBOSE, XLog.PRIORITY);
        assertEquals("Debug is true", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_test_debug_close).performClick();
        assertEquals(Log.INFO, XLog.PRIORITY);
        assertEquals("Debug is false", ShadowToast.getTextOfLatestToast());

        // Navigation is checked only from the queued intents; the target screens are never built
        // here.
        main.findViewById(R.id.btn_test_account).performClick();
        assertEquals(TestAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_test_pay).performClick();
        assertEquals(TestPayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The account of the list's row position. */
    private static SelvalixAccount row(ListView list, int position) {
        // The adapter's items are SelvalixAccount objects, so the cast reads the username from the
        // list data rather than from a row view.
        return (SelvalixAccount) list.getAdapter().getItem(position);
    }

    @Test
    public void accountScreenLogsInListsSwitchesRefreshesAndLogsOut() {
        TestAccountActivity screen = Robolectric.setupActivity(TestAccountActivity.class);
        // The log-in button reveals the switch_log_in panel, and its wx button then opens the QR
        // log-in screen.
        screen.findViewById(R.id.btn_log_in).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switch_log_in).getVisibility());
        screen.findViewById(R.id.btn_wx).performClick();
        // scanAs completes the log-in as oscar on the shown QR screen. The account text updates
        // later, which is why the test waits for it.
        scanAs(shownLogIn(), "oscar");
        waitFor(() -> text(screen, R.id.txt_account).startsWith("Username : oscar\nNickname : nick_oscar"));
        // After this log-in, the error view is expected to hold the text error test.
        assertEquals("error test", text(screen, R.id.txt_error));
        ListView list = screen.findViewById(R.id.lv_list);
        assertEquals("oscar", row(list, 0).username);

        screen.findViewById(R.id.btn_wx).performClick();
        scanAs(shownLogIn(), "peggy");
        waitFor(() -> text(screen, R.id.txt_account).startsWith("Username : peggy"));
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the order of the two accounts in the list, so oscar's row position
        // is found first; clicking that row makes oscar current again.
        int oscar = "oscar".equals(row(list, 0).username) ? 0 : 1;
        shadowOf(list).performItemClick(oscar);
        waitFor(() -> text(screen, R.id.txt_account).startsWith("Username : oscar"));

        // each refresh shows the account again with the token that getAccount refreshed
        for (int button : new int[] {R.id.btn_refresh_token, R.id.btn_refresh_user_info}) {
            // Each pass records the text, clicks the button, and waits until the text differs from
            // before, because the refreshed token changes it. The account shown must still be
            // oscar.
            String before = text(screen, R.id.txt_account);
            screen.findViewById(button).performClick();
            waitFor(() -> !text(screen, R.id.txt_account).equals(before));
            assertTrue(text(screen, R.id.txt_account).startsWith("Username : oscar"));
        }
        // Logging out removes the current account, oscar, both from the list and from
        // AccountStore, which leaves only peggy.
        screen.findViewById(R.id.btn_log_out).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("peggy", row(list, 0).username);
        assertNull(AccountStore.findAccount(screen, "oscar"));
    }

    @Test
    public void accountScreenShowsTheErrorOfARejectedAccount() {
        // The stored account holds only a username and a token the server never issued in this
        // test. The screen's start-up account check then fails, the error view shows the
        // exception's class name, and no account remains current.
        AccountStore.saveAccount(RuntimeEnvironment.getApplication(), "trent", "{\"username\":\"trent\",\"token\":\"forged\"}");
        TestAccountActivity screen = Robolectric.setupActivity(TestAccountActivity.class);
        waitFor(() -> text(screen, R.id.txt_error).equals("java.lang.NullPointerException"));
        assertNull(AccountStore.getCurrentAccount(screen));
    }

    /** Clicks the good at position and returns the pay screen that opens for it. */
    private static PayActivity pay(TestPayActivity screen, int position) {
        // Same row-click as in the demo run: the row view is built from the adapter and clicked,
        // and shownPay returns the pay screen it opens.
        ListView goods = screen.findViewById(R.id.lv_goods);
        goods.getAdapter().getView(position, null, goods).performClick();
        return shownPay();
    }

    @Test
    public void payScreenPaysForTheClickedGoodAndShowsTheResult() {
        // logIn makes victor the current account before the pay screen opens.
        logIn("victor");
        TestPayActivity screen = Robolectric.setupActivity(TestPayActivity.class);
        // The goods list has three entries, so position 2 is the last good.
        assertEquals(3, ((ListView) screen.findViewById(R.id.lv_goods)).getAdapter().getCount());

        PayActivity pay = pay(screen, 2);
        // The pay screen's views are looked up by name with ResourceUtil.getId rather than through
        // the demo's R.
        assertEquals("19.99", text(pay, ResourceUtil.getId(pay, "pay_prices")));
        assertEquals("月卡", text(pay, ResourceUtil.getId(pay, "pay_googname")));
        // Marking the latest order paid and advancing 3 seconds lets the pay screen's polling see
        // it. confirmResult then acts on the pay screen's result so that it is handed back to the
        // demo screen.
        server().markPaid(server().lastOrderNo());
        advance(3);
        confirmResult(pay);
        // A paid order puts the server's JSON, with code 200, into the result view; the failed
        // order below puts the exception text there instead.
        assertTrue(text(screen, R.id.txt_result).contains("\"code\":200"));

        // The same screen pays again, for good 0, and this gets a new order number that
        // lastOrderNo returns.
        pay = pay(screen, 0);
        server().markFailed(server().lastOrderNo());
        advance(3);
        confirmResult(pay);
        assertEquals("java.lang.Exception: pay failed", text(screen, R.id.txt_result));
    }
}
