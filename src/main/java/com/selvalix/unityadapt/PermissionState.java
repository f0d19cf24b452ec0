/*
 * Plain holder of busnum, devaddr and label; the constructor keeps nothing from its argument.
 */
package com.selvalix.unityadapt;

public final class PermissionState {
	
	public int busnum = 0;
	public int devaddr = 0;
	public String label = "";
	
	public PermissionState(PermissionGrant permissionGrant) {
		
	}

}
