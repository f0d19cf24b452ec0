package com.selvalix.unityadapt;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The unknown-error dialog's only way out: leave the game.
		UnityAdaptActivity.ExitSystem();
	}

}
