/*
 * Turns system broadcasts into home-key calls on a HomeKeyListener. createReceiver registers one
 * instance for two actions. The first is the system-dialog close broadcast, whose "reason" extra
 * separates a home press from a recent-apps press. The second is the "com.android.sky.SendHotKey"
 * broadcast, whose "specialKey" extra is compared with KEYCODE_HOME. Once
 * UnityAdaptActivity.m_Instance is null, any broadcast stops HomeKeyService instead of reaching
 * the listener.
 */
package com.selvalix.unityadapt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Iterator;

final class HomeKeyReceiver extends BroadcastReceiver
{
	private HomeKeyListener homeKeyListener = null;
	
	/**
	 * Returns null and registers nothing when context is null. The listener is stored on the
	 * instance after both registrations.
	 */
	public static HomeKeyReceiver createReceiver(Context context, HomeKeyListener listener)
	{
		HomeKeyReceiver receiver = null;
		
		if (context != null) {
			receiver = new HomeKeyReceiver();
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			context.registerReceiver(receiver, new IntentFilter("com.android.sky.SendHotKey"));
			receiver.homeKeyListener = listener;
		}

		return receiver;
	}
		
	public final void onReceive(Context context, Intent intent)
	{
		// This check comes before the action test, so once the activity is gone every broadcast
		// only shuts the service down.
		if (UnityAdaptActivity.m_Instance == null) {
			Log.d("HomeKeyReceiver", "UnityAdaptActivity.m_Instance == null, remove home service!!");

			if (HomeKeyService.instance != null) {
					Log.d("HomeKeyReceiver", "HomeKeyService Do Close.");
				HomeKeyService.instance.stopSelf();
			}

			return;
		}

		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");

			// A missing reason, or any reason other than "homekey" and "recentapps", is ignored.
			if (reason != null) {
				if (reason.equals("homekey")) {
					Log.d("HomeKeyReceiver", "deal with home key");
					if (homeKeyListener != null) {
						homeKeyListener.onHomeKeyDown();
					}
				} else if (reason.equals("recentapps")) {
					Log.d("HomeKeyReceiver", "deal with long home key");
					if (homeKeyListener != null) {
						homeKeyListener.onLongHomeKeyDown();
					}
				}
			}

		} else if(action.equals("com.android.sky.SendHotKey")) {
			// 0 is the fallback when the extra is missing, and it never equals KEYCODE_HOME, so
			// such a broadcast is only logged.
			int hotKey = intent.getIntExtra("specialKey", 0);  
			
			Log.v("HomeKeyReceiver", "onRecvier sky home key = " + hotKey);
		 
			// Builds a log line of every extra as key;value with no separator between pairs.
			// getStringExtra gives null for extras that are not strings, and those are shown as
			// "null".
			StringBuffer sb = new StringBuffer();  

			Bundle extras = intent.getExtras();  
			Iterator<String> it = extras.keySet().iterator();  
			
			while(it.hasNext())   
			{  
				String key = it.next();  
				String value = intent.getStringExtra(key) == null ? "null" : intent.getStringExtra(key);
				
				sb.append(key+";"+value);  
			}  
			
			Log.v("HomeKeyReceiver", "onRecvier sky hot key = " + sb);  
			
			if (hotKey == KeyEvent.KEYCODE_HOME && homeKeyListener != null) {
				homeKeyListener.onHomeKeyDown();
			}
		}
	}
}
