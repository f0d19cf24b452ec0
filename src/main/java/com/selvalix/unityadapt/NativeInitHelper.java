package com.selvalix.unityadapt;

import android.os.Handler;

/**
 * Sets the device check going once the activity is built.
 */
final class NativeInitHelper {

	static void init(final UnityAdaptActivity activity, Handler handler) {
		// Posted, so requestGrant runs after onCreate has made the PermissionGrant it needs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.requestGrant();
			}
		});
	}
}
