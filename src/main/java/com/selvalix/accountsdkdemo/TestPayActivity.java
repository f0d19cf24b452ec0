/*
 * Demo screen that lists three fixed goods. A click on one starts a payWxqr payment for that good
 * with quantity 1 and a fresh order id. The listener's answer goes into one text view: the JSON on
 * success, or the exception's text on error. The click position indexes mGoods, the same list the
 * adapter was built from, so the two must stay in step.
 */
package com.selvalix.accountsdkdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.accounts.SelvalixAccountManager;
import com.selvalix.accounts.http.Response;
import com.selvalix.accounts.pay.SelvalixGood;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 用于测试支付的接口
 */
public class TestPayActivity extends Activity {
    private static final String CALLBACK_URL = "https://demo.example/pay/callback";

    private TextView mTxtResult;
    /**
     * Fixed-size list that backs both the adapter and handlePay's lookup by position.
     */
    private List<SelvalixGood> mGoods = Arrays.asList(
            new SelvalixGood("good_001", "金币x100", "100个金币", "", 100, 0, 1),
            new SelvalixGood("good_002", "金币x600", "600个金币", "", 600, 0, 2),
            new SelvalixGood("good_003", "月卡", "30天会员", "", 1999, 0, 3));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        mTxtResult = findViewById(R.id.txt_result);
        ListView lvGoods = findViewById(R.id.lv_goods);
        SDKGoodAdapter adapter = new SDKGoodAdapter(this, mGoods);
        //点击商品,开始支付
        adapter.setOnItemClickListener(new SDKGoodAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                handlePay(mGoods.get(position));
            }
        });
        lvGoods.setAdapter(adapter);
    }

    /**
     * 使用微信二维码支付该商品, 每次点击生成新的订单号
     */
    private void handlePay(SelvalixGood good) {
        // The id is "demo" plus the current time in milliseconds, so clicks in different
        // milliseconds get different order ids.
        String orderId = "demo" + System.currentTimeMillis();
        // The app id comes from the SDK's Util, not this package's Util of the same name, hence
        // the full package.
        SelvalixAccountManager.payWxqr(this, com.selvalix.accounts.common.Util.getAppId(this),
                good.goods_id, good.name, good.unit_price, 1, orderId, CALLBACK_URL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mTxtResult.setText(response.toString());
                    }

                    @Override
                    public void onErrorResponse(Exception e) {
                        mTxtResult.setText(e.toString());
                    }
                });
    }
}
