/*
 * Wraps an android.hardware.Camera that sends NV21 preview frames to native code through four
 * reusable callback buffers. Init opens camera 0, falling back to camera 1, and creates the
 * preview and error callbacks. It then calls initTextureNotDisplay, which sets the format, size
 * and first FPS range and queues the buffers. startPreview must follow a successful Init, since it
 * does not check for a null camera. recreateCamera reopens the device with the same size, buffers
 * and callbacks, and releaseCamera tears it down. The static Instance lets the static hooks that
 * native code calls reach the most recently built object.
 */
package com.selvalix.unityadapt;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 相机原生操作类
 * 
 */
public class CameraNative {
	static final String TAG = CameraNative.class.getSimpleName();
	/**
	 * 相机
	 */
	protected Camera camera;
	/**
	 * 预览宽高
	 */
	private int previewWidth, previewHeight;
	/**
	 * 相机的回调函数
	 */
	private Camera.PreviewCallback previewCallback;
	private Camera.ErrorCallback errorCallback;
	/**
	 * SurfaceHolder
	 */
	private SurfaceHolder surfaceHolder = null;

	/**
	 * volatile makes a write from one thread visible to reads on any other thread.
	 */
	public static volatile long lastUpdateTime = 0;

	/**
	 * Holds two null slots until initTextureNotDisplay swaps in four arrays, so until then
	 * nativeGetByteArray gives null for every index.
	 */
	private byte[][] frameBuffers = new byte[2][];
	private ByteBuffer[] frameByteBuffers = new ByteBuffer[2];
	private boolean usingDirectBuffer = false;

	/**
	 * Set by the constructor, so it points at whichever object was built last; nativeGetByteArray
	 * reads its buffers.
	 */
	public static CameraNative Instance = null;
	int swapBufferResult = 0;

	public CameraNative() {
		Instance = this;
	}

	/**
	 * Hands the start to the activity's handler with code 2 instead of acting on the calling
	 * thread; the handler looks the code up in its tables before choosing an action.
	 */
	public static void nativeCallStartPreview() {
		Log.d(TAG, "native call StartPreview");
		Message msg = new Message();
		msg.what = 2;
		UnityAdaptActivity.GetHandler().sendMessage(msg);
	}

	/*
	 * 由本地层调用，通过onDestroy()方法销毁相机辅助对象。
	 */
	public static void nativeCallStopPreview() {
		Log.d(TAG, "native call StopPreview");
		CallbackAdapt.debug("native call StopPreview");
		// The activity or its helper may be absent; the field is cleared after onDestroy so a
		// later stop or start finds no old helper.
		if ((UnityAdaptActivity.m_Instance != null)
				&& (null != UnityAdaptActivity.m_Instance.m_NV21CameraHelper)) {
			UnityAdaptActivity.m_Instance.m_NV21CameraHelper.onDestroy();
			UnityAdaptActivity.m_Instance.m_NV21CameraHelper = null;
		}
	}

	public static byte[] nativeGetByteArray(int index) {
		if (null == Instance) {
			return null;
		}
		// Gives null when no object exists, when the index is past the array, or when that slot is
		// not filled yet.
		if (index < Instance.frameBuffers.length) {
			return Instance.frameBuffers[index];
		} else {
			return null;
		}
	}

	/**
	 * 初始化
	 */
	public boolean Init(int width, int height, int fps) {
		previewWidth = width;
		previewHeight = height;
		boolean result = true;

		Camera.getNumberOfCameras();
		// An already open camera is kept; only a null one triggers the open attempts.
		if (camera == null) {
			try {
				camera = Camera.open(0);
			} catch (Exception e) {
				// Camera.open throws when the id is missing or the device is in use, so a failure
				// leaves camera null and the next id is tried.
				Log.e(TAG, "", e.fillInStackTrace());
			}

			if (camera == null) {
				try {
					camera = Camera.open(1);
				} catch (Exception e) {
					Log.e(TAG, "", e.fillInStackTrace());
				}
			}
		}
		// Returns false when neither camera could be opened or its setup failed and released it.
		if (camera != null) {
			Log.d(TAG, "initDataCallBack");
			CallbackAdapt.debug("initDataCallBack");
			// Callbacks are made once and kept, so recreateCamera can attach the same objects
			// again.
			if (previewCallback == null) {
				previewCallback = new PreviewFrameCallback(this);
			}

			if (errorCallback == null) {
				errorCallback = new CameraErrorCallback(this);
			}

			result = initTextureNotDisplay();
		} else
			result = false;
		return result;
	}

	/**
	 * 重新恢复相机
	 */
	final void recreateCamera() {
		Log.d(TAG, "Camera Recreate Start");
		// Releasing the old handle first frees the device so open(0) can get it again.
		if (camera != null) {
			camera.release();
			camera = null;
		}

		Camera.getNumberOfCameras();
		try {
			camera = Camera.open(0);
		} catch (Exception e) {
			Log.e(TAG, "Camera Recreate Error:", e.fillInStackTrace());
		}

		if (camera == null) {
			try {
				camera = Camera.open(1);
			} catch (Exception e) {
				Log.e(TAG, "Camera Recreate Error:", e.fillInStackTrace());
			}
		}

		// Being void, the method reports this failure only through the log.
		if (camera == null) {
			Log.e(TAG, "Camera Recreate Failed!!");
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(previewWidth, previewHeight);
		camera.setParameters(parameters);

		swapBufferResult = CallbackAdapt.DoSwapBuffer();

		// Reuses the four arrays made by initTextureNotDisplay, so Init must have succeeded
		// earlier. With setPreviewCallbackWithBuffer, a buffer is filled only while it sits in the
		// camera's queue.
		camera.addCallbackBuffer(frameBuffers[0]);
		camera.addCallbackBuffer(frameBuffers[1]);
		camera.addCallbackBuffer(frameBuffers[2]);
		camera.addCallbackBuffer(frameBuffers[3]);
		camera.setPreviewCallbackWithBuffer(previewCallback);
		camera.setErrorCallback(errorCallback);
		try {
			// surfaceHolder is the one last passed to setPreviewDisplay, or null if none was set.
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "CameraError", e.fillInStackTrace());
		}
		Log.d(TAG, "Camera Recreate End");
	}

	/**
	 * 停止预览并释放Camera资源
	 */
	protected final void releaseCamera() {
		// RemoveSwapBuffer runs even when camera is null. The callback is detached before
		// stopPreview and release, so no frame is delivered during teardown.
		try {
			CallbackAdapt.RemoveSwapBuffer();
			if (camera != null) {
				camera.setPreviewCallbackWithBuffer(null);
				Log.d(TAG, "UVC Camera.setPreviewCallbackWithBuffer");
				camera.stopPreview();
				Log.d(TAG, "UVC Camera.stopPreview");
				camera.release();
				Log.d(TAG, "UVC Camera.release");
				camera = null; // 释放之后，置为null。
			}
		} catch (Exception e) {
			CallbackAdapt.debug("UVC Camera Release Exception:"
					+ e.toString());
		}
	}

	public boolean initTextureNotDisplay() {
		if (camera == null)
			return false;

		Camera.Parameters parameters = camera.getParameters();
		try {
			// Logs each supported range, then uses the first one. An empty or null list throws,
			// which is caught, and the FPS range is left unchanged.
			List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
			for (int i = 0; i < fpsRanges.size(); i++) {
				Log.v(TAG, "FPS range " + fpsRanges.get(i)[0] + " "
						+ fpsRanges.get(i)[1] + " " + fpsRanges.size());
			}
			parameters.setPreviewFpsRange(fpsRanges.get(0)[0],
					fpsRanges.get(0)[1]);
		} catch (Exception e) {
			Log.e(TAG, "setPreviewFpsRange Failed: " + e.getMessage());
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPreviewSize(previewWidth, previewHeight);
		try {
			// An unsupported size makes setParameters throw. That is only logged, and the buffers
			// below are still sized from the requested width and height.
			camera.setParameters(parameters);
			CallbackAdapt.debug("UVC Resolution set to :" + previewWidth
					+ " x " + previewHeight);
		} catch (Exception e) {
			Log.e(TAG, "Resolution " + previewWidth + " x " + previewHeight
					+ " is not supported!");
			CallbackAdapt.debug("Resolution " + previewWidth + " x "
					+ previewHeight + " is not supported!");
		}
		try {
			// 设置是否使用DirectBuffer
			CallbackAdapt.SetIsUsingDirectBuffer(false);
			// 设置摄像头的BUFFER
			frameBuffers = new byte[4][];
			// NV21 uses 12 bits per pixel: a full-size Y plane plus an interleaved VU plane of
			// half that size. A 640x480 preview gives 640*480*3/2 = 460800 bytes per buffer.
			frameBuffers[0] = new byte[previewWidth * previewHeight * 3 / 2];
			frameBuffers[1] = new byte[previewWidth * previewHeight * 3 / 2];
			frameBuffers[2] = new byte[previewWidth * previewHeight * 3 / 2];
			frameBuffers[3] = new byte[previewWidth * previewHeight * 3 / 2];
			// Switch Double Buffer
			swapBufferResult = CallbackAdapt.DoSwapBuffer();

			// Four buffers are queued so the camera can fill some while the callback holds others.
			camera.addCallbackBuffer(frameBuffers[0]);
			camera.addCallbackBuffer(frameBuffers[1]);
			camera.addCallbackBuffer(frameBuffers[2]);
			camera.addCallbackBuffer(frameBuffers[3]);
			// 设置预览回调函数
			camera.setPreviewCallbackWithBuffer(previewCallback);
			camera.setErrorCallback(errorCallback);
			return true;
		} catch (Exception e) {
			// Any failure here releases the camera, so Init returns false with camera null.
			releaseCamera();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 设置预览显示
	 * 
	 * @param holder
	 */
	public void setPreviewDisplay(SurfaceHolder holder) {
		// Needs an open camera: with camera null the call throws, since only IOException is
		// caught. The stored holder is reused by recreateCamera.
		try {
			surfaceHolder = holder;
			camera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			Log.d(TAG, "setPreviewDisplay exception");
		}
	}

	/**
	 * 开始预览
	 */
	public void startPreview() {
		Log.e(TAG, "Camera startPreview");
		// Has no null check, so call it only after Init returned true.
		camera.startPreview();
	}

	/**
	 * 结束预览
	 */
	public void stopPreview() {
		if (camera != null)
			camera.stopPreview();
		// Native data fetching is switched off even when there is no camera.
		CallbackAdapt.SetIsCanGetData(false);
	}

}
