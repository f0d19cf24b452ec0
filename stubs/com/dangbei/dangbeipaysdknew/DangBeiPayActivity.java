/*
 * Stand-in for the DangBei pay service's screen (a billing service that can't be had here).
 * Started for result with the order's extras, it finishes at once with RESULT_OK and the result
 * extras. It answers unpaid (back 0) unless a test's own call to setPaid has set it.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {

    private static boolean paid = false;

    /** For tests only: the answer of every later payment. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent order = getIntent();
        Intent result = new Intent();
        result.putExtra("back", paid ? 1 : 0);
        result.putExtra("Out_trade_no", order.getStringExtra("order"));
        result.putExtra("Total_fee", order.getStringExtra("Pprice"));
        result.putExtra("pid", order.getStringExtra("PID"));
        result.putExtra("extra", order.getStringExtra("extra"));
        result.putExtra("mtime", String.valueOf(System.currentTimeMillis()));
        setResult(RESULT_OK, result);
        finish();
    }
}
