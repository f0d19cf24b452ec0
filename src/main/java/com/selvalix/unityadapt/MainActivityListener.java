/*
 * Lifecycle callbacks an object implements to be registered with the activity; the camera helper
 * is registered this way.
 */
package com.selvalix.unityadapt;

import android.content.Intent;
import android.os.Bundle;

public interface MainActivityListener {
    public void onPostCreate(Bundle savedInstanceState);
    public void onCreate(Bundle savedInstanceState);
    public void onResume();
    public void onPause();
    public void onDestroy();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
