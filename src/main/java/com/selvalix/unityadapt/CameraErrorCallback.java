/*
 * Reacts to errors reported by an android.hardware.Camera for one CameraNative. When the camera
 * service dies, it logs the error and reports it through CallbackAdapt.debug, releases and clears
 * the stale Camera, then asks the CameraNative to recreate it. An unknown error is only logged and
 * reported, and any other code is ignored.
 */
package com.selvalix.unityadapt;

import android.hardware.Camera;
import android.util.Log;

final class CameraErrorCallback implements Camera.ErrorCallback
{
	private CameraNative cameraNative;

	CameraErrorCallback(CameraNative cameraNative) {
		this.cameraNative = cameraNative;
	}

    public final void onError(int error, Camera camera)
    {
    	String errDesc = "";
        switch (error) {
        case Camera.CAMERA_ERROR_SERVER_DIED:
        	// 相机服务终止，最后可通过调用release()来释放相机，然后重新实例化相机;
        	errDesc = "Selvalix UVC Camera Error: CAMERA_ERROR_SERVER_DIED";
        	Log.e(CameraNative.TAG, errDesc);
        	CallbackAdapt.debug(errDesc);
        	
        	// The null check keeps a repeated report from releasing the same Camera twice.
        	if (this.cameraNative.camera != null) {
        		this.cameraNative.camera.release();
        		this.cameraNative.camera = null;
        	}
        	
        	this.cameraNative.recreateCamera();
            break;

        case Camera.CAMERA_ERROR_UNKNOWN:
        	errDesc = "Selvalix UVC Camera Error: CAMERA_ERROR_UNKNOWN";
        	Log.e(CameraNative.TAG, errDesc);
        	CallbackAdapt.debug(errDesc);
            break;

        default:
            break;
        }
    }
}
