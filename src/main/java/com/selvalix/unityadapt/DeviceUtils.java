package com.selvalix.unityadapt;

import com.selvalix.accounts.common.ResourceUtil;
import com.selvalix.accounts.common.Util;

/**
 * Resource lookups by name (from ResourceUtil) and the device's MAC address.
 */
public class DeviceUtils extends ResourceUtil {

	public static String getMacAddress() {
		return Util.getMac();
	}
}
