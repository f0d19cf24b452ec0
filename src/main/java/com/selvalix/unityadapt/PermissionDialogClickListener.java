/*
 * Handles a click on a permission dialog by refreshing PermissionGrant.lastDeviceMap from
 * PermissionGrant.m_SelvalixHelper. It then writes the private mShowing field of the dialog's
 * superclass through reflection: false when no device is listed, and true, followed by a new
 * RequestDevicePermission call, when devices are found.
 */
package com.selvalix.unityadapt;

import android.content.DialogInterface;

import java.lang.reflect.Field;

final class PermissionDialogClickListener implements DialogInterface.OnClickListener
{
	public final void onClick(DialogInterface dialog, int which)
	{
		Field field = null;
		
		try {
			field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			
			field.setAccessible(true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		PermissionGrant.lastDeviceMap = PermissionGrant.m_SelvalixHelper.getDeviceList();
		if (PermissionGrant.lastDeviceMap.isEmpty()) {
			try {
				field.set(dialog, false);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		} else {
			try {
				field.set(dialog, true);
				UnityAdaptActivity.m_Instance.GetGrant().RequestDevicePermission();
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
