/*
 * Receives the result of the purchase screen that DangBeiSDKManager.Pay starts with request code
 * 0. It copies the result extras into a JSON object of strings and forwards it to PayResult on
 * SelvalixPayRoot when back is 1. Any other back value, another request code, or a result other
 * than RESULT_OK sends "0" instead.
 */
package com.selvalix.sdk.dangbei;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selvalix.unityadapt.UnityAdaptActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class DangBeiActivity extends UnityAdaptActivity
{
    
	/**
	 * 支付后返回的参数是intent中的extras变量
	 * back 为 1 表示支付成功，其他值表示失败
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Dangbei", "  Dangbei onActivityResult  " );
		// Request code 0 matches the one passed to startActivityForResult in
		// DangBeiSDKManager.Pay.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String start = extras.getString("start");
			// getInt returns 0 when back is absent, which falls into the failure branch below.
			int back = extras.getInt("back");
			Log.d("Dangbei", "  Dangbei onActivityResult  back : "+back);
			String Out_trade_no = extras.getString("Out_trade_no");
			String mtime = extras.getString("mtime");
			String Total_fee = extras.getString("Total_fee");
			String User_no = extras.getString("User_no");
			String Pay_user = extras.getString("Pay_user");
			String Pay_type = extras.getString("Pay_type");
			String extra = extras.getString("extra");
			String pid = extras.getString("pid");
			
			JSONObject json = new JSONObject();
			try {
				// String.valueOf turns a missing extra into the text "null" instead of leaving the
				// key out; for example, an absent pid gives "pid":"null".
				json.put("back", String.valueOf(back));
				json.put("mtime", String.valueOf(mtime));
				json.put("start", String.valueOf(start));
				json.put("Total_fee", String.valueOf(Total_fee));
				json.put("Out_trade_no", String.valueOf(Out_trade_no));
				json.put("User_no", String.valueOf(User_no));
				json.put("Pay_user", String.valueOf(Pay_user));
				json.put("extra", String.valueOf(extra));
				json.put("pid", String.valueOf(pid));
			} catch (JSONException e) {
				Log.d("Dangbei", "  Dangbei onActivityResult  " + e);
			}
			String jsonStr = json.toString();
			
			Log.d("Dangbei", "  Dangbei onActivityResult  jsonStr : "+jsonStr);
			
			if (back == 1){
				UnityPlayer.UnitySendMessage("SelvalixPayRoot", "PayResult", jsonStr);
			} else {
				UnityPlayer.UnitySendMessage("SelvalixPayRoot", "PayResult", "0");
			}
		}else {
			UnityPlayer.UnitySendMessage("SelvalixPayRoot", "PayResult", "0");
		}
	}
}
