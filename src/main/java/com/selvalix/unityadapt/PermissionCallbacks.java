package com.selvalix.unityadapt;

import android.hardware.usb.UsbDevice;

/**
 * Result of the device permission request, as the activity handles it.
 */
public interface PermissionCallbacks {
    public void onDevicePermissionDenied();
    public void onDevicePermissionGranted(UsbDevice device);
}
