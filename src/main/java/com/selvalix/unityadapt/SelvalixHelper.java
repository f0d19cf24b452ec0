/*
 * Finds the sensor and its UVC camera among attached USB devices, and handles USB permission
 * requests and device opening. The constructor copies every file under the app's "openni" assets
 * into private storage, replacing old copies. It then registers a receiver for a package-specific
 * permission action. enumerateDevices, reached through getDeviceList or HasSelvalixDevice, filters
 * the system device map, updates sensorType and uvcType and rebuilds the UVC list.
 * requestDevicePermission keeps the listener in a field the receiver can reach, and shutdown
 * unregisters the receiver, so it must come last.
 */
package com.selvalix.unityadapt;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SelvalixHelper {
	private static final int SELVALIX_VID = 0x2BC5;
	public static final int PID_ASTRA = 0x0401;
	public static final int PID_ASTRA_S = 0x0402;
	public static final int PID_ASTRA_PRO = 0x0403;
	public static final int PID_ASTRA_PRO_S = 0x0404;

	public static final int PID_LETV1 = 0x501;
	public static final int PID_LETV2 = 0x502;
	/**
	 * Stays 1 until a known sensor PID is seen; enumeration overwrites it with the last matching
	 * sensor's type and never resets it.
	 */
	private int sensorType = 1;
	/**
	 * Same rule for UVC devices: the last matching device sets it, and it is never reset.
	 */
	private int uvcType = 1;

	/**
	 * Cleared and refilled on each enumeration; both getters return this same vector, so a held
	 * reference sees later refills.
	 */
	private Vector<UsbDevice> selvalixUvcDevices = new Vector<UsbDevice>();

	/**
	 * Only one listener is kept; each request replaces any earlier one.
	 */
	DevicePermissionListener permissionListener;
	String permissionAction;

	public int GetSensorType() {
		return sensorType;
	}

	public int GetUVCType() {
		return uvcType;
	}

	private final BroadcastReceiver usbReceiver = new SelvalixUsbReceiver(this);

	private Context context;

	public SelvalixHelper(Context context) {
		this.context = context;
		// copy the openni asset files into the app's private files
		{
			Log.d("UnityAdaptAndroid",
					"for (String fileName : mAndroidContext.getAssets().list(OPENNI_ASSETS_DIR)) Start");
			try {
				// Each asset file is deleted and rewritten on every construction. A read or write
				// failure becomes an unchecked exception that ends construction before the
				// receiver is registered.
				for (String fileName : this.context.getAssets().list("openni")) {
					InputStream in = this.context.getAssets().open(
							"openni" + "/" + fileName);

					this.context.deleteFile(fileName);
					OutputStream fos = this.context.openFileOutput(
							fileName, Context.MODE_PRIVATE);

					// available() and one read may give less than the whole file, so it is
					// read to the end.
					byte[] buffer = new byte[8192];
					int length;
					while ((length = in.read(buffer)) > 0) {
						fos.write(buffer, 0, length);
					}
					in.close();
					fos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			Log.d("UnityAdaptAndroid",
					"for (String fileName : mAndroidContext.getAssets().list(OPENNI_ASSETS_DIR)) End");
		}

		// The same action string goes into the PendingIntent in requestDevicePermission, which is
		// how permission results reach usbReceiver.
		permissionAction = context.getPackageName() + ".USB_PERMISSION";
		IntentFilter filter = new IntentFilter(permissionAction);
		Log.d("UnityAdaptAndroid", "mAndroidContext.registerReceiver");
		this.context.registerReceiver(usbReceiver, filter);
	}

	/**
	 * The returned map keeps only depth-sensor entries: vendor 0x1D27 with the listed PIDs, or
	 * SELVALIX_VID with PIDs 1025..1039 (0x0401..0x040F). Matching UVC devices are moved to
	 * selvalixUvcDevices, and all other devices are removed.
	 */
	private HashMap<String, UsbDevice> enumerateDevices() {
		if (selvalixUvcDevices != null)
			selvalixUvcDevices.clear();
		Log.d("UnityAdaptAndroid", "getDevInstall Start");
		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		Iterator<UsbDevice> iterator = deviceList.values().iterator();

		while (iterator.hasNext()) {
			UsbDevice device = iterator.next();

			int vendorId = device.getVendorId();
			int productId = device.getProductId();
			Log.d("UnityAdaptAndroid", "vendorId:" + vendorId + " productId:"
					+ productId);

			// These devices stay in the map without changing sensorType.
			if (vendorId == 0x1D27
					&& (productId == 0x0600 || productId == 0x0601 || productId == 0x0609)) {
				continue;
			} else if (vendorId == SELVALIX_VID && productId > 1024
					&& productId < 1040) {

				// PID 0x0402 gives 3, while an in-range PID outside the four constants, such as
				// 0x0405, gives 1.
				sensorType = GetSensorTypeByPID(productId);
				continue;

			} else if (vendorId == SELVALIX_VID) {
				// Any other PID under SELVALIX_VID counts as UVC: 0x502 sets uvcType to 3, and
				// unlisted PIDs give 1.
				uvcType = GetUVCType(productId);
				selvalixUvcDevices.add(device);
			}

			// Removing through the iterator drops a non-matching device from the map without a
			// concurrent-modification error.
			iterator.remove();
		}
		Log.d("UnityAdaptAndroid", "getDevInstall End");

		return deviceList;
	}

	public Vector<UsbDevice> GetOrbbbecUVCList() {
		return selvalixUvcDevices;
	}

	public int GetSensorTypeByPID(int PID) {
		int sensorType = 1;
		if (PID == PID_ASTRA) {
			sensorType = 2;
		} else if (PID == PID_ASTRA_S) {
			sensorType = 3;
		} else if (PID == PID_ASTRA_PRO) {
			sensorType = 4;
		} else if (PID == PID_ASTRA_PRO_S) {
			sensorType = 5;
		}

		return sensorType;
	}

	public int GetUVCType(int PID) {
		int uvctype = 1;
		switch (PID) {
		case PID_LETV1: {
			uvctype = 2;
			break;
		}
		case PID_LETV2: {
			uvctype = 3;
			break;
		}
		}
		return uvctype;
	}

	public boolean HasSelvalixDevice() {
		HashMap<String, UsbDevice> deviceMap = enumerateDevices();
		// Also refreshes the UVC list and both types as a side effect.
		if (deviceMap == null || deviceMap.isEmpty())
			return false;
		else
			return true;
	}

	public HashMap<String, UsbDevice> getDeviceList() {
		return enumerateDevices();
	}

	public Vector<UsbDevice> getSelvalixUVCList() {
		return selvalixUvcDevices;
	}

	public UsbDeviceConnection openDevice(UsbDevice device) {
		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// UsbManager.openDevice returns null when the device cannot be opened.
		return manager.openDevice(device);
	}

	public void requestDevicePermission(UsbDevice device,
			DevicePermissionListener listener) {
		// Request code 0 with the same action means each call gets a matching PendingIntent rather
		// than a distinct one.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context,
				0, new Intent(permissionAction), 0);

		permissionListener = listener;

		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		Log.d("UnityAdaptAndroid", "manager.requestPermission Start");
		// Returns at once; the user's answer arrives later as a broadcast to usbReceiver.
		manager.requestPermission(device, permissionIntent);
		Log.d("UnityAdaptAndroid", "manager.requestPermission End");

	}

	public void shutdown() {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so call this once per helper.
		context.unregisterReceiver(usbReceiver);
	}
}
