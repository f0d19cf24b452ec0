/*
 * Passes home-key events from a HomeKeyListener on to CallbackAdapt while
 * UnityAdaptActivity.m_Instance is set. Otherwise it stops the owning HomeKeyService so the
 * service does not keep running without the activity.
 */
package com.selvalix.unityadapt;

import android.util.Log;

final class HomeKeyCallback implements HomeKeyListener
{
	private HomeKeyService homeKeyService = null;

	HomeKeyCallback(HomeKeyService homeKeyService)
	{
		this.homeKeyService = homeKeyService;
	}
	
	public final void onHomeKeyDown()
	{
		Log.d(HomeKeyService.TAG, "CallbackAdapt.homeKeyDown");

		if (UnityAdaptActivity.m_Instance == null) {
			Log.e(HomeKeyService.TAG, "UnityAdaptActivity.m_Instance == null, remove home key service!!");
			this.homeKeyService.stopSelf();
		} else {
			CallbackAdapt.homeKeyDown();
		}
	}
	
	public final void onLongHomeKeyDown()
	{
		Log.d(HomeKeyService.TAG, "CallbackAdapt.longHomeKeyDown");

		if (UnityAdaptActivity.m_Instance == null) {
			Log.e(HomeKeyService.TAG, "UnityAdaptActivity.m_Instance == null, remove home key service!!");
			this.homeKeyService.stopSelf();
		} else {
			// A long press goes through the same CallbackAdapt.homeKeyDown call as a short press,
			// so the receiving side cannot tell the two apart.
			CallbackAdapt.homeKeyDown();
		}
	}
}
