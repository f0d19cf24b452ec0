package com.selvalix.unityadapt;

/**
 * Plain value holder with defaults 0, 0 and "". The constructor ignores its argument.
 */
public final class PermissionState {
	
	public int width = 0;
	public int height = 0;
	public String label = "";
	
	public PermissionState(PermissionGrant permissionGrant) {
		
	}

}
