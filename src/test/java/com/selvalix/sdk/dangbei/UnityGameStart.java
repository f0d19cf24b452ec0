package com.selvalix.sdk.dangbei;

import static com.selvalix.TestSupport.advance;
import static com.selvalix.TestSupport.answerDangBeiPay;
import static com.selvalix.TestSupport.server;
import static com.selvalix.TestSupport.shownLogIn;
import static com.selvalix.TestSupport.shownPay;
import static com.selvalix.TestSupport.unityMessages;
import static com.selvalix.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import com.selvalix.pay.orbbectv.SelvalixTvPayAdapter;
import com.selvalix.stubs.AccountServer;
import com.selvalix.umengsdk.UmengStatistical;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Example that plays the Unity game's part, and no more: it starts the game's main activity
 * (DangBeiActivity) under Robolectric, with the account server stand-in, calls what the game's C#
 * calls, and prints each UnitySendMessage.
 * README: mvn -q test -Dtest=UnityGameStart
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameStart {
    private int printed;

    /** Waits for the next message to Unity and prints every new one. */
    private void printToUnity() {
        waitFor(() -> unityMessages().size() > printed);
        while (printed < unityMessages().size()) {
            System.out.println("UnitySendMessage " + unityMessages().get(printed++));
        }
    }

    @Test
    public void start() {
        AccountServer server = server();
        DangBeiActivity game = Robolectric.setupActivity(DangBeiActivity.class);
        System.out.println("game started: " + game.getClass().getName());
        // no depth camera is plugged in here
        System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        UmengStatistical.init(game, "5a1b2c3d4e5f", "tv_channel");
        System.out.println("C#: UmengStatistical.init");

        System.out.println("C#: SelvalixTvPayAdapter.init  (no account yet: the log-in QR shows)");
        SelvalixTvPayAdapter.init(game, "demo_appkey");
        shownLogIn();
        System.out.println("(the phone scans the QR as player_one)");
        server.scan(server.lastUid(), "player_one");
        advance(3);
        printToUnity();

        System.out.println("C#: SelvalixTvPayAdapter.pay  (the pay QR shows; nobody pays it)");
        HashMap<String, String> order = new HashMap<>();
        order.put("id", "gem_10");
        order.put("name", "宝石x10");
        order.put("price", "600");
        order.put("count", "1");
        order.put("orderId", "game_order_1");
        order.put("notifyUrl", "https://game.example/notify");
        SelvalixTvPayAdapter.pay(order);
        shownPay();
        // the pay screen gives up after its 300 s time-out
        advance(300);
        printToUnity();

        System.out.println("C#: DangBeiAdapter.InitDangBeiSDK and Pay");
        DangBeiAdapter.InitDangBeiSDK(game);
        HashMap<String, String> dangBeiOrder = new HashMap<>();
        dangBeiOrder.put("PID", "gem_10");
        dangBeiOrder.put("Pname", "宝石x10");
        dangBeiOrder.put("Pprice", "6.00");
        dangBeiOrder.put("Pdesc", "10个宝石");
        dangBeiOrder.put("Pchannel", "dangbei");
        dangBeiOrder.put("order", "game_order_2");
        dangBeiOrder.put("extra", "");
        DangBeiAdapter.Pay(dangBeiOrder);
        answerDangBeiPay(game);
        printToUnity();
    }
}
