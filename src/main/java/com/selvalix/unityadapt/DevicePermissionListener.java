package com.selvalix.unityadapt;

import android.hardware.usb.UsbDevice;

/**
 * Answer of the USB permission broadcast for one device.
 */
public interface DevicePermissionListener {
    public void onDevicePermissionGranted(UsbDevice device);
    public void onDevicePermissionDenied(UsbDevice device);
}
