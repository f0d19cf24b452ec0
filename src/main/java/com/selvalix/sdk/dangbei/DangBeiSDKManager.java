/*
 * A lazily created singleton that opens the payment activity. Init stores the activity in a static
 * field, and Pay must come after it. On the UI thread, Pay copies seven argument entries into
 * intent extras and starts the activity with request code 0, the code that
 * DangBeiActivity.onActivityResult checks for.
 */
package com.selvalix.sdk.dangbei;

import android.app.Activity;
import android.content.Intent;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.util.HashMap;

public class DangBeiSDKManager {

	private static DangBeiSDKManager _instance;
	
	public static DangBeiSDKManager Instance() {
		if(_instance == null)
			_instance = new DangBeiSDKManager();
		return _instance;
	}
	
	public static Activity mContext;
	
	public void Init(Activity context) {
		mContext = context;
	}
	
	
	public void Pay(final HashMap<String,String> argument) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
		        intent.setClass(mContext, DangBeiPayActivity.class);
				// A key missing from the map is put as a null extra rather than skipped.
				intent.putExtra("PID", argument.get("PID"));
				intent.putExtra("Pname", argument.get("Pname"));
				intent.putExtra("Pprice", argument.get("Pprice"));
				intent.putExtra("Pdesc", argument.get("Pdesc"));
				intent.putExtra("Pchannel", argument.get("Pchannel"));
				intent.putExtra("order", argument.get("order"));
				intent.putExtra("extra", argument.get("extra"));
		        mContext.startActivityForResult(intent,0);
			}
		});
	}
}
