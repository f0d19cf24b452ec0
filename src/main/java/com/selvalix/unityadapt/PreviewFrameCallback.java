/*
 * Takes each camera preview frame and passes its bytes to CallbackAdapt together with the previous
 * swap result. It stores the new swap result on the CameraNative, marks data as available and
 * records the time. The same array goes back to the camera through addCallbackBuffer so it can be
 * filled again.
 */
package com.selvalix.unityadapt;

import android.hardware.Camera;
import android.util.Log;

final class PreviewFrameCallback implements Camera.PreviewCallback
{
	private CameraNative cameraNative;
	
	PreviewFrameCallback(CameraNative cameraNative) {
		this.cameraNative = cameraNative;
	}

    public final void onPreviewFrame(byte[] data, Camera camera)
    {
    	synchronized (this) {
            try {

            	CallbackAdapt.UpdateJAVANV21Buffer(data, this.cameraNative.swapBufferResult);

            	this.cameraNative.swapBufferResult = CallbackAdapt.DoSwapBuffer();

                CallbackAdapt.SetIsCanGetData(true);
            	CameraNative.lastUpdateTime = System.currentTimeMillis();
                // This runs last, so if any earlier step throws, the array is not handed back to
                // the camera.
                this.cameraNative.camera.addCallbackBuffer(data);
            } catch (Exception e) {
            	String message = "onPreviewFrame:" + e.getMessage();
            	Log.e(CameraNative.TAG, message);
            	CallbackAdapt.debug(message);
                e.printStackTrace();
            } 
		}
    }
}
