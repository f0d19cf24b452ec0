/*
 * Exits the app when Back is first pressed while a dialog is handling keys.
 */
package com.selvalix.unityadapt;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		// A repeat count of zero limits the exit to the initial press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			UnityAdaptActivity.ExitSystem();
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

}
