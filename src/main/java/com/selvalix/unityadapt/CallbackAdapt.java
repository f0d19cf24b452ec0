/*
 * Declares static JNI entry points into native code for setup, NV21 frame upload, window and
 * swap-buffer control, resolution and flags, debug output and USB device handoff, each returning
 * an int status. Nothing here loads a library, so the native library must already be loaded before
 * any call. CameraNative calls DoSwapBuffer, SetIsUsingDirectBuffer, RemoveSwapBuffer,
 * SetIsCanGetData and debug. PermissionGrant passes an opened UVC device's file descriptor, bus
 * and address to OnGetPermission.
 */
package com.selvalix.unityadapt;

public class CallbackAdapt {
	/**
	 * 初始化本地环境
	 */
	public static native int init();

	/**
	 * 更新一帧NV21图像数据
	 * 
	 * @param data
	 *            Image数据
	 * @param size
	 *            Image数据的大小
	 */
	public static native int UpdateJAVANV21Buffer(byte[] data, int size);

	/**
	 * 检测错误
	 */
	public static native int checkError();

	/**
	 * 从该Surface创建本地窗口
	 * 
	 * @param surface
	 *            Unity Surface类型
	 */
	public static native int CreateNativeWindowFromSurface(Object surface);

	/**
	 * 释放本地窗口
	 */
	public static native int ReleaseNativeWindow(int id);

	/**
	 * 处理交换Buffer
	 */
	public static native int DoSwapBuffer();

	/**
	 * 设置分辨率
	 */
	public static native int SetResolution(int width, int height);

	/**
	 * 设置是否使用Direct Buffer
	 */
	public static native int SetIsUsingDirectBuffer(boolean usingDirectBuffer);

	/**
	 * 设置是否可以获取数据
	 */
	public static native int SetIsCanGetData(boolean canGetData);

	/**
	 * 设置SwapBuffer
	 */
	public static native int SetSwapBuffer(Object oBuffer, Object nBuffer);

	/**
	 * 开启PreviewCallBack
	 */
	public static native int InitPreviewCallBack();

	/**
	 * 移除SwapBuffer
	 */
	public static native int RemoveSwapBuffer();

	/**
	 * 设置UVCOpenMode
	 */
	public static native int SetUVCOpenMode(int mode);

	/**
	 * 调试输出
	 */
	public static native int debug(String str);

	/**
	 * Home键按下
	 */
	public static native int homeKeyDown();

	/**
	 * 打开了UVCDevice，获取权限
	 */
	public static native int OnGetPermission(int vid, int pid,
			int fileDescriptor, int busnum, int devaddr, String name);
}
