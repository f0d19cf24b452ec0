/*
 * Checks that DangBeiAdapter.Pay starts DangBeiPayActivity with the order's fields, and that the
 * result handed back to DangBeiActivity reaches Unity as a PayResult. That result is 0 when the
 * order is unpaid or cancelled, and JSON echoing the order when it is paid. setUp builds the game
 * activity and runs InitDangBeiSDK on it before each test. tearDown clears the static paid flag so
 * that a paid test does not carry over into the next one.
 */
package com.selvalix.sdk.dangbei;

import static com.selvalix.TestSupport.answerDangBeiPay;
import static com.selvalix.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity game's part is played by the test: it calls DangBeiAdapter and reads what Unity gets. */
@RunWith(RobolectricTestRunner.class)
public class DangBeiTest {
    /**
     * The activity that Pay starts from and that receives the pay screen's result.
     */
    private DangBeiActivity game;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(DangBeiActivity.class);
        DangBeiAdapter.InitDangBeiSDK(game);
    }

    @After
    public void tearDown() {
        DangBeiPayActivity.setPaid(false);
    }

    /** Pays through the stand-in's screen and hands its result back to the game's activity. */
    private String pay() {
        // Builds an order with the keys Pay reads and starts it, then has answerDangBeiPay deliver
        // the pay screen's result to game. Returns the newest Unity message.
        HashMap<String, String> order = new HashMap<>();
        order.put("PID", "p1");
        order.put("Pname", "宝石");
        order.put("Pprice", "6.00");
        order.put("order", "o1");
        order.put("extra", "x");
        DangBeiAdapter.Pay(order);
        Intent started = answerDangBeiPay(game);
        // The started intent passes Pprice through unchanged, as the string 6.00.
        assertEquals(DangBeiPayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("6.00", started.getStringExtra("Pprice"));
        return unityMessages().get(unityMessages().size() - 1);
    }

    @Test
    public void payResultIsZeroUnlessPaid() throws Exception {
        // The paid flag is false at this point, so the first pay gives 0.
        assertEquals("SelvalixPayRoot.PayResult: 0", pay());

        DangBeiPayActivity.setPaid(true);
        String paid = pay();
        // Strips the object.method prefix to leave the JSON. back 1 marks a paid result, and the
        // other fields echo order, Pprice, PID and extra.
        JSONObject result = new JSONObject(paid.substring("SelvalixPayRoot.PayResult: ".length()));
        assertEquals("1", result.getString("back"));
        assertEquals("o1", result.getString("Out_trade_no"));
        assertEquals("6.00", result.getString("Total_fee"));
        assertEquals("p1", result.getString("pid"));
        assertEquals("x", result.getString("extra"));
    }

    @Test
    public void aCancelledPayGivesZero() {
        // A RESULT_CANCELED result with an empty intent, given straight to the activity, is
        // reported as 0.
        game.onActivityResult(0, Activity.RESULT_CANCELED, new Intent());
        assertEquals("SelvalixPayRoot.PayResult: 0", unityMessages().get(unityMessages().size() - 1));
    }
}
