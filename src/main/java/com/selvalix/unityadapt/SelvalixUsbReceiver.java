/*
 * Passes the result of a USB permission request to the SelvalixHelper's permissionListener. Only
 * broadcasts whose action matches the helper's permissionAction are handled.
 * EXTRA_PERMISSION_GRANTED chooses granted or denied, and a missing flag counts as denied.
 */
package com.selvalix.unityadapt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class SelvalixUsbReceiver extends BroadcastReceiver
{
	private SelvalixHelper selvalixHelper;
	
	SelvalixUsbReceiver(SelvalixHelper helper) {
		this.selvalixHelper = helper;
	}
	
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // The helper's string is on the left, so a null intent action just fails the match.
        if (this.selvalixHelper.permissionAction.equals(action)) {
            synchronized (this) {
            	if (this.selvalixHelper.permissionListener != null) {
	            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	
	            	// Nothing is called when there is no listener or the intent carries no device.
	            	if (device != null) {
	                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    	this.selvalixHelper.permissionListener.onDevicePermissionGranted(device);
	                    } else {
	                    	this.selvalixHelper.permissionListener.onDevicePermissionDenied(device);
	                    }
	                }
	           	}
            }
        }
    }
}
