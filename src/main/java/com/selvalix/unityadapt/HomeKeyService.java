/*
 * Background service that watches for the home key while the Unity activity exists. onCreate stops
 * the service if the activity is absent or another copy is already running. Otherwise it records
 * itself in the static instance and registers a receiver with a callback. onDestroy unregisters
 * that receiver and clears instance.
 */
package com.selvalix.unityadapt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class HomeKeyService extends Service {
	private HomeKeyReceiver homeKeyReceiver;
	public static HomeKeyService instance = null;
	static String TAG = HomeKeyService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (UnityAdaptActivity.m_Instance == null) {
			Log.e(TAG,
					"UnityAdaptActivity.m_Instance == null, remove home key service!!");
			stopSelf();
		} else if (instance != null) {
			Log.d(TAG, "HomeKeyService has been created!");
			stopSelf();
		} else {
			super.onCreate();
			instance = this;
			Log.d(TAG, "home key service created!");
			homeKeyReceiver = HomeKeyReceiver.createReceiver(this,
					new HomeKeyCallback(this));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "HomeKeyService onDestroy!");

		if (null != homeKeyReceiver) {
			unregisterReceiver(homeKeyReceiver);
			homeKeyReceiver = null;
		}
		// Only the running service clears it, so a later start is not taken for a second one.
		if (instance == this) {
			instance = null;
		}
	}
}
