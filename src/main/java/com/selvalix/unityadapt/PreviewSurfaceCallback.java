/*
 * Connects NV21CameraHelper's surface to its CameraNative. Creating the surface makes it the
 * preview display, starts preview and sets previewReady. A later size or format change sets the
 * display again, and destruction is only logged.
 */
package com.selvalix.unityadapt;

import android.util.Log;
import android.view.SurfaceHolder;

final class PreviewSurfaceCallback implements SurfaceHolder.Callback 
{
	private NV21CameraHelper helper;

	PreviewSurfaceCallback(NV21CameraHelper helper) {
		this.helper = helper;
	}
	
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d(NV21CameraHelper.TAG, "surfaceChanged");
		this.helper.mCamera.setPreviewDisplay(holder);
    }

    public final void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(NV21CameraHelper.TAG, "surfaceCreated");
        CallbackAdapt.debug("surfaceCreated");
        
		this.helper.mCamera.setPreviewDisplay(holder);
		this.helper.mCamera.startPreview();
		this.helper.previewReady = true;
    }

    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(NV21CameraHelper.TAG, "surfaceDestroyed");
    }
}
