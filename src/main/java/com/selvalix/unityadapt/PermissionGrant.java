/*
 * Drives USB access for the sensor and its UVC camera. DoRequest first asks the activity for any
 * missing runtime permissions on Android M and newer. It then lists matching devices through
 * SelvalixHelper: with none it posts message 0 to the activity's handler, otherwise it requests
 * USB permission for one sensor. Answers come back through the DevicePermissionListener methods. A
 * sensor grant opens a connection and notifies the callbacks, while a UVC grant opens the device
 * and hands its descriptor, bus and address to native code. Close closes both connections and
 * shuts the helper down.
 */
package com.selvalix.unityadapt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class PermissionGrant implements
        DevicePermissionListener {

    private Context context;

    private UsbDevice permissionDevice = null;
    private UsbDevice uvcDevice = null;

    private UsbDeviceConnection cameraConnection = null;
    private UsbDeviceConnection uvcConnection = null;
    private PermissionCallbacks callbacks;

    /**
     * Filled by DoRequest; RequestDevicePermission reads from it, so DoRequest must run first.
     */
    static HashMap<String, UsbDevice> lastDeviceMap;
    public static SelvalixHelper m_SelvalixHelper = null;
    /**
     * Request code passed to requestPermissions; the activity's permission result carries the same
     * code.
     */
    public static final int REQUEST_PERMISSION_READ_EXTERNAL = 24;

    /**
     * Each instance replaces the static m_SelvalixHelper and registers another USB receiver. Close
     * shuts down only the current one.
     */
    public PermissionGrant(Context context, PermissionCallbacks callbacks) {
	this.context = context;
	this.callbacks = callbacks;

	Log.d("UnityAdaptAndroid", "new SelvalixHelper Start");
	m_SelvalixHelper = new SelvalixHelper(context);
	Log.d("UnityAdaptAndroid", "new SelvalixHelper End");
    }

    /**
     * Builds the custom dialog with its click listener and device utilities attached; the caller
     * shows it.
     */
    public static NoDeviceDialog CreateADNoDeviceDialog(Activity ctx) {
        String title = "设备未连接";
        String message = "请连接设备或者扫码购买";
        NoDeviceDialog dlg = new NoDeviceDialog(ctx, NoDeviceDialog.THEME, title, message);
        dlg.listener = new PermissionDialogClickListener();
        dlg.deviceUtils = new DeviceUtils();
        return dlg;
    }

    /**
     * Plain alert with one confirm button; the back key is handled by BackKeyListener.
     */
    public static AlertDialog CreateNoDeviceDialog(Context ctx) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("检测不到Acme3D体感摄像头，请插入!");
		builder.setTitle("提示");

	builder.setOnKeyListener(new BackKeyListener());
	builder.setPositiveButton(
		"确定",
		new PermissionDialogClickListener());
	return builder.create();
    }

    public void Close() {
	// Null checks let Close run before any grant has arrived.
	if (null != cameraConnection) {
	    cameraConnection.close();
	}
	if (null != uvcConnection) {
	    uvcConnection.close();
	}
	// The helper is static and shared, so this shuts down whichever helper the last constructor
	// created.
	m_SelvalixHelper.shutdown();
    }

    public void DoRequest() {
        String[] reqPermissions = null;
        // Runtime permission prompts happen only with the activity present on Android M or newer;
        // device enumeration below runs in every case.
        if (UnityAdaptActivity.m_Instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.d("acme", "Do ReqestUserPermission");
            String[] PermissionsString = { Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.GET_ACCOUNTS };
            Vector<String> reqPermission = new Vector<String>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < PermissionsString.length; i++) {
                    // Only permissions still lacking are collected, so when all are granted
                    // reqPermissions stays null and no prompt is shown.
                    if (context.checkSelfPermission(PermissionsString[i]) != PackageManager.PERMISSION_GRANTED) {
                        reqPermission.add(PermissionsString[i]);
                    }
                }

                if (reqPermission.size() > 0) {
                    reqPermissions = new String[reqPermission.size()];
                    for (int i = 0; i < reqPermission.size(); i++) {
                        reqPermissions[i] = reqPermission.elementAt(i);
                    }
                }
            }
            // 如果已经获取所有权限，则无需调用处理。
            if (null != reqPermissions && reqPermissions.length != 0) {
                Log.d("acme", "Reqest the UserPermission still not ungranted");
                // The answer arrives later in the activity; the device lookup below does not wait
                // for it.
                UnityAdaptActivity.m_Instance.requestPermissions(reqPermissions, REQUEST_PERMISSION_READ_EXTERNAL);
            }
        }
        // Refreshes both the sensor map and the helper's UVC list.
        lastDeviceMap = m_SelvalixHelper.getDeviceList();

        // An empty map sends message code 0 to the activity's handler. RequestDevicePermission is
        // reached only with at least one device, so its index 0 exists.
        if (lastDeviceMap.isEmpty()) {
            Message msg = new Message();
            // switch the state
            msg.what = 0;
            // send the message
            UnityAdaptActivity.GetHandler().sendMessage(msg);

        } else {
            RequestDevicePermission();
        }
    }

    public void RequesUVCDevicePermission() {
    	// Reads the UVC list from the last enumeration, so it finds nothing until DoRequest or
    	// another getDeviceList call has run. Only the first entry is requested.
    	if (m_SelvalixHelper.getSelvalixUVCList().size() != 0) {
	    uvcDevice = m_SelvalixHelper.getSelvalixUVCList().elementAt(0);
	    m_SelvalixHelper.requestDevicePermission(uvcDevice, this);
	}
    }

    public void RequestDevicePermission() {
	// 尝试获取设备
	permissionDevice = lastDeviceMap.values().toArray(new UsbDevice[] {})[0];
	// The grant or denial comes back later through this object's listener methods.
	m_SelvalixHelper.requestDevicePermission(permissionDevice, this);
    }

    @Override
    public void onDevicePermissionDenied(UsbDevice device) {
	// 权限申请失败时调用
	Log.d("UnityAdaptAndroid", "PermissionGrant onDevicePermissionDenied");
	// A denial of either the sensor or the UVC device reaches this same callback.
	callbacks.onDevicePermissionDenied();
    }

    @Override
    public void onDevicePermissionGranted(UsbDevice device) {
	// 权限申请成功时调用
	Log.d("UnityAdaptAndroid", "PermissionGrant onDevicePermissionGranted");

	// Devices are matched by vendor and product id, not by identity; if the sensor and the UVC
	// device shared both ids, both branches would run.
	if (permissionDevice != null
		&& permissionDevice.getProductId() == device.getProductId()
		&& permissionDevice.getVendorId() == device.getVendorId()) {

	    // Any earlier connection is closed before reopening, so a repeated grant does not leave
	    // one open.
	    if (null != cameraConnection) {
		cameraConnection.close();
	    }
	    cameraConnection = m_SelvalixHelper.openDevice(device);
	    callbacks.onDevicePermissionGranted(device);
	}

	if (uvcDevice != null
		&& uvcDevice.getProductId() == device.getProductId()
		&& uvcDevice.getVendorId() == device.getVendorId()) {

	    if (null != uvcConnection) {
		uvcConnection.close();
	    }
	    uvcConnection = m_SelvalixHelper.openDevice(device);

	    PermissionState state = new PermissionState(this);

	    // The last two path segments must be decimal. For "/dev/bus/usb/001/002" the split gives
	    // ["", "dev", "bus", "usb", "001", "002"], so busnum=1 and devaddr=2, and the label is
	    // "/dev/bus/usb".
	    String name = device.getDeviceName();
	    String[] parts = null;
	    if (!TextUtils.isEmpty(name)) {
		parts = name.split("/");
	    }
	    if (parts != null) {
		state.busnum = Integer.parseInt(parts[parts.length - 2]);
		state.devaddr = Integer.parseInt(parts[parts.length - 1]);
	    }

	    if (parts != null && parts.length > 2) {
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length - 2; i++)
		    sb.append("/").append(parts[i]);
		state.label = sb.toString();
	    }
	    if (TextUtils.isEmpty(state.label)) {
		state.label = "/dev/bus/usb";
	    }

	    // Native code gets the raw descriptor while uvcConnection stays open; closing that
	    // connection in Close or on a new grant closes the descriptor too.
	    CallbackAdapt.OnGetPermission(device.getVendorId(),
		    device.getProductId(),
		    uvcConnection.getFileDescriptor(), state.busnum,
		    state.devaddr, state.label);
	}
    }

}
