/*
 * Handles the outcome of a USB permission request. A denial exits the app. A grant stores the
 * device's product, vendor and device IDs on the activity and then calls CallbackAdapt.init.
 */
package com.selvalix.unityadapt;

import android.hardware.usb.UsbDevice;
import android.util.Log;

final class UsbPermissionHandler implements PermissionCallbacks {

	UsbPermissionHandler(UnityAdaptActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDevicePermissionDenied() {
		Log.d("UnityAdaptAndroid", "onDevicePermissionDenied Do Exit");
		UnityAdaptActivity.ExitSystem();
	}

	@Override
	public final void onDevicePermissionGranted(UsbDevice device) {
		Log.d("UnityAdaptAndroid", "onDevicePermissionGranted");
		activity.ProductId = device.getProductId();
		activity.VendorId = device.getVendorId();
		activity.DeviceId = device.getDeviceId();
		// Runs after the three IDs are stored, so they are already set when init runs.
		CallbackAdapt.init();
	}

	private UnityAdaptActivity activity;
}
