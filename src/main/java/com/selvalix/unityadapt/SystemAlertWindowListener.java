package com.selvalix.unityadapt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Only onActivityResult acts: for request code 1, any result other than Activity.RESULT_OK is logged
 * as failed. Other codes are ignored.
 */
public final class SystemAlertWindowListener implements MainActivityListener
{
    public void onCreate(Bundle savedInstanceState)
    {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
	        case 1:
	        	if (resultCode != Activity.RESULT_OK) {
	        		Log.d("selvalix", "REQUEST_SYSTEM_ALERT_WINDOW Failed!");
	            }
	            return;
        }
    }

    public void onPostCreate(Bundle savedInstanceState)
    {

    }

    public void onDestroy()
    {

    }

    public void onPause()
    {

    }

    public void onResume()
    {

    }
}
