/*
 * Drives the demo app end to end under Robolectric and prints the visible text of each screen. It
 * opens MainActivity and turns debug on, then logs in through the QR log-in screen by having the
 * account server record a scan. Last, it opens the pay test screen and starts a payment that
 * nobody pays. show and print walk a view tree depth-first, and open builds the activity that the
 * previous click started. The AccountServer from server() is shared state: lastUid and lastOrderNo
 * read what the screens just requested, so each is read only after the click that creates it.
 */
package com.selvalix.accountsdkdemo;

import static com.selvalix.TestSupport.advance;
import static com.selvalix.TestSupport.server;
import static com.selvalix.TestSupport.shownLogIn;
import static com.selvalix.TestSupport.shownPay;
import static com.selvalix.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.accounts.account.LogInActivity;
import com.selvalix.accounts.pay.PayActivity;
import com.selvalix.stubs.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Start of the demo app: brings up MainActivity under Robolectric, with the account server
 * stand-in, and goes through its screens as a user would, printing what each one shows.
 * README: mvn -q test -Dtest=DemoAppStart
 */
@RunWith(RobolectricTestRunner.class)
public class DemoAppStart {

    /**
     * Prints a heading line and then the visible text under view, so each screen's output comes
     * out as one labelled block.
     */
    private static void show(String screen, View view) {
        System.out.println("== " + screen);
        print(view);
    }

    /**
     * Recursive walk that skips any view that is not VISIBLE, together with its whole subtree.
     * Containers are descended in child order and list views through their adapter. Leaf text
     * views print their text, and buttons are wrapped in brackets, as in [OK].
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ListView is a ViewGroup too, so it is excluded here and handled by the adapter branch,
        // which renders every row.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Each row is built fresh from the adapter with a null convertView, so a list of 3
            // goods prints 3 rows whether or not they are laid out.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty text views print nothing. A Button is a TextView subclass, so it reaches this
            // branch and is marked by brackets.
            System.out.println((view instanceof android.widget.Button ? "[" : "")
                    + ((TextView) view).getText() + (view instanceof android.widget.Button ? "]" : ""));
        }
    }

    /**
     * Takes the intent that the last click on from queued, then builds, creates, starts and
     * resumes that activity with it. Call it once per started activity, because
     * getNextStartedActivity removes the entry it returns.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() {
        // The returned server is read after the log-in and pay clicks for the uid and order number
        // those clicks produced.
        AccountServer server = server();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        show("MainActivity", main.getWindow().getDecorView());

        // Debug-open shows a toast, which is read back from Robolectric's toast shadow rather than
        // from a view.
        main.findViewById(R.id.btn_test_debug_open).performClick();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btn_test_account).performClick();
        TestAccountActivity account = open(main, TestAccountActivity.class);
        account.findViewById(R.id.btn_log_in).performClick();
        account.findViewById(R.id.btn_wx).performClick();
        // The log-in screen opened by the wx button; its request has given the server the uid that
        // is printed with it.
        LogInActivity logIn = shownLogIn();
        show("LogInActivity: QR code shown for uid " + server.lastUid(), logIn.getWindow().getDecorView());
        System.out.println("(the phone scans it as demo_user)");
        // Recording a scan for that uid as demo_user and then advancing 3 seconds lets the log-in
        // screen's polling see the scan and complete the log-in.
        server.scan(server.lastUid(), "demo_user");
        advance(3);
        TextView current = account.findViewById(R.id.txt_account);
        // The account text fills in asynchronously after log-in, so the test waits until it is
        // non-empty before printing the account screen.
        waitFor(() -> current.getText().length() > 0);
        show("TestAccountActivity", account.getWindow().getDecorView());

        main.findViewById(R.id.btn_test_pay).performClick();
        TestPayActivity pay = open(main, TestPayActivity.class);
        show("TestPayActivity", pay.getWindow().getDecorView());
        ListView goods = pay.findViewById(R.id.lv_goods);
        // Clicks the first good's row view, built from the adapter, which opens the pay screen for
        // that good.
        goods.getAdapter().getView(0, null, goods).performClick();
        PayActivity wxPay = shownPay();
        show("PayActivity: QR code shown for order " + server.lastOrderNo(), wxPay.getWindow().getDecorView());
        System.out.println("(nobody pays: the order stays unpaid and the screen keeps polling)");
    }
}
