package com.selvalix.unityadapt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The alternate no-device dialog: title, message and one confirm button that calls listener.
 */
public class NoDeviceDialog {

	public static final int THEME = android.R.style.Theme_DeviceDefault_Dialog_Alert;

	public Dialog dialog;
	public DialogInterface.OnClickListener listener;
	public DeviceUtils deviceUtils;

	public NoDeviceDialog(Context context, int theme, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
		builder.setTitle(title);
		builder.setMessage(message);
		// listener is set after construction, so it is looked up at click time.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					listener.onClick(d, which);
				}
			}
		});
		dialog = builder.create();
	}
}
