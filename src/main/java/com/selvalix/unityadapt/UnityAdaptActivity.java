/*
 * Main Unity activity. In onCreate it loads the native libraries and sets up dialogs, an account
 * broadcast receiver, the home-key service and permission handling. It also exposes public methods
 * that set the camera size and mode, show dialogs and query devices. It stores itself in the
 * static m_Instance, which other classes read to reach it and to check whether it exists.
 * Lifecycle events are forwarded to a Vector of MainActivityListener objects in registration
 * order. Key presses are kept in a static map per key code.
 */
package com.selvalix.unityadapt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.Vector;

public class UnityAdaptActivity extends UnityPlayerActivity
{
	
    static {        
        // The first load that fails throws UnsatisfiedLinkError, which skips every library after
        // it and is only logged, so the class still loads without native code.
        try {
        	System.loadLibrary("orbbecusb");
        	System.loadLibrary("OpenNI");
        	System.loadLibrary("XnCore");
        	System.loadLibrary("XnFormats");
        	System.loadLibrary("XnDDK");
        	System.loadLibrary("nimCodecs");
        	System.loadLibrary("nimRecorder");
        	System.loadLibrary("nimMockNodes");
        	System.loadLibrary("HandTracking");
        	System.loadLibrary("BodyTracking");
        	System.loadLibrary("usb100");
            System.loadLibrary("jpeg-turbo1500");
            System.loadLibrary("uvc");
        	System.loadLibrary("UVCCamera");
        	System.loadLibrary("mpbase");
        	System.loadLibrary("gesture");
        	
        	System.loadLibrary("SelvalixNative");				
        	Log.d("selvalixAndroid", "SelvalixNative loaded.\n");
        	
        } catch (UnsatisfiedLinkError e) {
        	Log.w("selvalixAndroid", "Native code library failed to load selvalixAndroid.\n" + e);
        }
    }
    
    /**
     * Gets every forwarded lifecycle call in the order listeners were added; null is never added.
     */
    private Vector<MainActivityListener> m_mainActivityListeners = new Vector<MainActivityListener>();

    /**
     * Read by NV21CameraHelper.initPreview and written by CreateUVCCamera and
     * CreateUVCCameraByString.
     */
    public static int UVCWidth;
	public static int UVCHeight;
    public int VendorId;
	public int ProductId;
	public int DeviceId;	
	
	private PermissionGrant permissionGrant;

    public NV21CameraHelper m_NV21CameraHelper = null;
    
    public int SDKVersion = 0;
    
    public PermissionCallbacks m_callbacks;
    
	/**
	 * Set at the start of onCreate and never cleared in this class; other classes treat null as
	 * the activity being gone.
	 */
	public static UnityAdaptActivity m_Instance;
	
	/**
	 * Last known up or down state per key code, filled by dispatchKeyEvent. Being static, it is
	 * shared by all instances.
	 */
	private static SparseArray<Boolean> keyStates = new SparseArray<Boolean>();
	private static byte[] cachedBytes = null;
    public static Object mLock = new Object();
    private AlertDialog noDeviceDialog;
    public NoDeviceDialog m_NoDeviceObDialog;
	private AccountReceiver accountReceiver;
	private Handler mainHandler;
	AlertDialog unknownErrorDialog;

	/**
	 * Runs before onCreate, so the permission callbacks and the handler exist before anything else
	 * is set up.
	 */
	public UnityAdaptActivity() {
		new CallbackAdapt();
		m_callbacks = new UsbPermissionHandler(this);
		mainHandler = new MessageHandler(this);
	}

	/**
	 * Reads the handler through m_Instance, so it only works once onCreate has set m_Instance.
	 */
	public static Handler GetHandler() {
		return m_Instance.mainHandler;
	}
    
    @Override
    protected void onCreate(Bundle icicle)
    {
    	// The crash handler and m_Instance are in place before super.onCreate starts the Unity
    	// player.
    	CrashHandler.getInstance().init(this);
    	m_Instance = this;
        super.onCreate(icicle);
                
        // Added before the loop below, so it receives this same onCreate call.
        RegMainActivityListeners(new SystemAlertWindowListener());
        
        accountReceiver = new AccountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("selvalix_account_receiver");
        registerReceiver(accountReceiver, filter);

        if (noDeviceDialog == null) {
        	noDeviceDialog = PermissionGrant.CreateNoDeviceDialog(this);
        }
        // A failure here is swallowed and leaves m_NoDeviceObDialog null, which
        // ShowNoDevieceDialog checks for.
        try {
            if (m_NoDeviceObDialog == null) {
            	m_NoDeviceObDialog = PermissionGrant.CreateADNoDeviceDialog(this);
            }
        } catch (Exception e) {
        }
        if (unknownErrorDialog == null) {
        	unknownErrorDialog = CreateUnknownErrorDialog(this);
        }

        try
        {
            // Build.VERSION.SDK is the API level as text: for example "19" becomes 19. If parsing
            // fails, SDKVersion stays 0.
            SDKVersion = Integer.valueOf(Build.VERSION.SDK);
        } 
        catch (NumberFormatException e)
        {
        	Log.e("NumberFormatException", e.toString());
        }
        
        try {
        	// onDestroy and ExitSystem stop this service through HomeKeyService.instance.
        	Intent intent = new Intent(this, HomeKeyService.class);
            startService(intent);
            Log.d("UnityAdaptAndroid", "HomeKeyService Start");
        } catch (Exception e) {
        	Log.d("UnityAdaptAndroid", e.getMessage());
        }

        if (m_mainActivityListeners != null) {
	        for (int i = 0; i < m_mainActivityListeners.size(); i++) {
	        	MainActivityListener listener = m_mainActivityListeners.elementAt(i);

	        	listener.onCreate(icicle);
	        }
        }
        // Created here, after the listeners' onCreate. CreateUVCCamera and requestGrant use it, so
        // they need onCreate to have finished.
        permissionGrant = new PermissionGrant(this, m_callbacks);

        // Runs after m_Instance is set, which GetHandler needs.
        NativeInitHelper.init(this, GetHandler());
    }
    
    /**
     * Returns false while no helper exists, instead of dereferencing null.
     */
    public boolean HasSelvalixDevice()
    {
    	if(PermissionGrant.m_SelvalixHelper == null)
    	{
    		return false;
    	}
		return PermissionGrant.m_SelvalixHelper.HasSelvalixDevice();
    }
    
    /**
     * Stores the size both statically and in native code, then picks the UVC open mode. A value
     * from SettingUVCType takes priority over the "UVCType" string resource. Mode 2 also requests
     * UVC device permission. This method always returns 1.
     */
    public int CreateUVCCamera(int width,int height)
    {
    	Log.d("UnityAdaptAndroid", "CreateUVCCamera Start");
    	Log.d("UnityAdaptAndroid", "int width = " + width + "; "+ "int height = "+ height);
    	UVCWidth = width;
		UVCHeight = height;

    	CallbackAdapt.SetResolution(width, height);
    	IsInitedWidthAndHeight = true;
        int uvcType = 0;
        try {
        	if (uvcTypeOverridden) {
        		uvcType = uvcTypeOverride;
			} else {
				// For example, a resource value of "2" parses to 2 and leads to the permission
				// request below. A non-numeric value throws, which is caught, so uvcType stays 0.
				uvcType = Integer.parseInt(getString(DeviceUtils.getStringId(this, "UVCType")));
			}
			CallbackAdapt.SetResolution(width, height);
		} catch (Exception e) {
        	//Android Resource setting error
        }
        CallbackAdapt.SetUVCOpenMode(uvcType);
        if(uvcType == 2)
        {
			permissionGrant.RequesUVCDevicePermission();
        }
        Log.d("UnityAdaptAndroid", "CreateUVCCamera End");
    	return 1;
    }
    
    /**
     * Expects "width,height": for example "640,480" sets 640 by 480 and returns 1. Any other
     * number of parts returns 0 and changes nothing. A non-numeric part throws
     * NumberFormatException to the caller. Unlike CreateUVCCamera, this does not set the UVC open
     * mode.
     */
    public int CreateUVCCameraByString(String str)
    {
    	Log.d("UnityAdaptAndroid", "CreateUVCCamera Start");
    	Log.d("UnityAdaptAndroid", str);
		String[] results = str.split(",");
		if (results.length != 2) {
			Log.d("UnityAdaptAndroid", "Setting Resolution failed!!!");
			return 0;
		}

		UVCWidth = Integer.parseInt(results[0]);
		UVCHeight = Integer.parseInt(results[1]);
		CallbackAdapt.SetResolution(UVCWidth, UVCHeight);
        IsInitedWidthAndHeight = true;
        Log.d("UnityAdaptAndroid", "CreateUVCCamera End");
        return 1;
    }
    
    /**
     * Set to true by both resolution setters and never reset here; volatile makes that write
     * visible to other threads.
     */
    public static volatile boolean IsInitedWidthAndHeight = false;
    
    /**
     * Null is ignored, and a listener added twice is called twice for each event.
     */
    public void RegMainActivityListeners(MainActivityListener listener)
	{
		if ( listener != null )
		{
			m_mainActivityListeners.add(listener);			
		}		
	}
    
    /**
     * Vector.remove drops only the first match, so a listener added twice stays registered once.
     */
    public void UnRegMainActivityListeners(MainActivityListener listener)
	{
		if ( listener != null )
		{
			m_mainActivityListeners.remove(listener);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Listeners see the result before the Unity base class handles it.
		for ( int i = 0; i< m_mainActivityListeners.size(); i++)
		{
			MainActivityListener listener = m_mainActivityListeners.elementAt(i);
			listener.onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onPostCreate(Bundle savedInstanceState)
	{
		for ( int i = 0; i< m_mainActivityListeners.size(); i++)
		{
			MainActivityListener listener = m_mainActivityListeners.elementAt(i);
			listener.onPostCreate(savedInstanceState);
		}
		
		super.onPostCreate(savedInstanceState);
	}
    
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    protected void onDestroy() {
    	Log.d("selvalixAndroid", "onDestroy Start");
    	if (HomeKeyService.instance != null) {
			Log.d("selvalixAndroid", "HomeKeyService Do Close.");
    		HomeKeyService.instance.stopSelf();
    	}

    	for ( int i = 0; i< m_mainActivityListeners.size(); i++)
		{
			MainActivityListener listener = m_mainActivityListeners.elementAt(i);
			listener.onDestroy();
		}
    	// Pairs with the registerReceiver call in onCreate, and runs only after every listener's
    	// onDestroy has returned.
    	unregisterReceiver(accountReceiver);
    	super.onDestroy();
    	Log.d("selvalixAndroid", "onDestroy End");
    }
    
    
    /**
     * Set at the start of onPause and onResume, before listeners are called, so a listener sees
     * the new value.
     */
    public boolean m_IsInPause = false;
   
    protected void onPause()
	{
		Log.d("UnityAdaptAndroid", "Main Activity On Pause");
		m_IsInPause = true;
		
		for ( int i = 0; i< m_mainActivityListeners.size(); i++)
		{
			MainActivityListener listener = m_mainActivityListeners.elementAt(i);
			listener.onPause();
		}
		super.onPause();
	}

	protected void onResume()
	{
		m_IsInPause = false;
		Log.d("UnityAdaptAndroid", "Main Activity On onResume");
		for ( int i = 0; i< m_mainActivityListeners.size(); i++)
		{
			MainActivityListener listener = m_mainActivityListeners.elementAt(i);
			listener.onResume();
		}
		super.onResume();
	}
	
    /**
     * Killing the process skips onDestroy, so the home-key service is stopped here first.
     */
    public static void ExitSystem() {
    	
    	if (HomeKeyService.instance != null) {
			Log.d("selvalixAndroid", "HomeKeyService Do Close.");
    		HomeKeyService.instance.stopSelf();
    	}
    	
    	Log.d("UnityAdaptAndroid", "ExitSystem");
    	android.os.Process.killProcess(android.os.Process.myPid());
    }

    public String GetMacAddress()
    {
    	return DeviceUtils.getMacAddress();
    }
    
    /**
     * Returns no token; it only sends the "selvalix_account_request" broadcast.
     */
    public void GetToken()
    {
    	Log.d("UnityAdaptAndroid", "GetToken begin-----");
    	
    	Intent intent = new Intent();
    	intent.setAction("selvalix_account_request");
    	sendBroadcast(intent);
    	
    	Log.d("UnityAdaptAndroid", "GetToken end-----");
    }
    
    /**
     * Builds the dialog without showing it; onCreate keeps one in unknownErrorDialog.
     */
    public static AlertDialog CreateUnknownErrorDialog(Context context) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("SDK 出现未知错误！！！");
        builder.setTitle("提示");
        builder.setOnKeyListener(new BackKeyListener());
        builder.setPositiveButton("确定", new OkClickListener());

        return builder.create();
	}

    /**
     * Returns the state last stored by dispatchKeyEvent, or false for a key code it has never
     * seen.
     */
    public static boolean GetIsKeyCodeDown(int keycode)
    {
	    return keyStates.get(keycode, false);
    }
    
	/**
	 * The alternative dialog is used only when the "IsADNoDeviceDlg" string resource is exactly
	 * "true" and that dialog was built. Any failure reading the resource falls back to
	 * noDeviceDialog.
	 */
	public void ShowNoDevieceDialog(){
		boolean isAD = false;
		try {
			String string = getString(DeviceUtils.getStringId(this, "IsADNoDeviceDlg"));
			isAD = string.matches("true");
		} catch (Exception e) {
		}
		
		if( isAD && m_NoDeviceObDialog != null && m_NoDeviceObDialog.dialog != null ){
			m_NoDeviceObDialog.dialog.show();
	        // The transparent background is applied after show(), once the dialog's window exists.
	        m_NoDeviceObDialog.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);			
		}else{
	    	noDeviceDialog.show();
		}
    }

	public PermissionGrant GetGrant() {
		return permissionGrant;
	}

	public void requestGrant() {
		Log.d("UnityAdaptAndroid", "Do requestGrant");
		// When checkError returns -1, a message with what = 1 goes to the handler in place of the
		// permission request.
		if (CallbackAdapt.checkError() == -1) {
			Log.d("UnityAdaptAndroid", "lib unknown error.");
			Message message = new Message();
            message.what = 1;
            GetHandler().sendMessage(message);
		} else {
			permissionGrant.DoRequest();
		}
	}

	public void GetUVCData(byte[] data) {
	}

	public float GetUVCDataUpdateTime() {
		return 0f;
	}
	
	/**
	 * Runs the shell command "input keyevent 4", since KEYCODE_BACK is 4, in a child process and
	 * does not wait for it. An IOException from starting the process is only printed.
	 */
	public void VirualBackKeyClick()
	{
	  Log.d("UnityAdaptAndroid", "Do VirualBackKeyClick");
	  Runtime runtime = Runtime.getRuntime();
	  try {
		  runtime.exec("input keyevent " + KeyEvent.KEYCODE_BACK);
	    }catch (IOException e) {
	      e.printStackTrace(); 
	    }
	}
	public int GetCurSensorType()
	{
		Log.d("UnityAdaptAndroid", "GetCurSensorType");
		// Subtracts 1 from the helper's value: for example, a sensor type of 1 gives 0. With no
		// helper the result is also 0, the same as type 1.
		return PermissionGrant.m_SelvalixHelper == null ? 0 : PermissionGrant.m_SelvalixHelper.GetSensorType()-1;
	}
	public int GetCurUVCType()
	{
		Log.d("UnityAdaptAndroid", "GetUVCType");
		// Same mapping as GetCurSensorType: a helper value of 2 gives 1, and a missing helper
		// gives 0.
		return PermissionGrant.m_SelvalixHelper == null ? 0 : PermissionGrant.m_SelvalixHelper.GetUVCType()-1;
	}	
	public int GetSDKVersion(){
	    return SDKVersion;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.d("UnityAdaptAndroid", "dispatchKeyEvent");
		// Other actions leave the stored state as it was. Every event still goes on to super.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			keyStates.put(event.getKeyCode(), true);
		}
		else if(event.getAction() == KeyEvent.ACTION_UP) 
		{
			keyStates.put(event.getKeyCode(), false);
		}
		
	    return super.dispatchKeyEvent(event);
	} 
	
	public void StartPreview()
	{	
		// The preview callback is set up in CallbackAdapt before native code is asked to start
		// preview.
		CallbackAdapt.InitPreviewCallBack();
		CameraNative.nativeCallStartPreview();
	}

	public void StopPreview()
	{
		CameraNative.nativeCallStopPreview();
	}
	
	/**
	 * Once SettingUVCType is called, the override applies to every later CreateUVCCamera call;
	 * nothing here clears it.
	 */
	private boolean uvcTypeOverridden = false;
	private int uvcTypeOverride = 0;

	public void SettingUVCType(int type)
	{
		uvcTypeOverridden = true;
		uvcTypeOverride = type;
	}

	public void RemoveFullScreenTip() {
		// Only applies on KITKAT and later; earlier versions are left unchanged. The flags hide
		// the status and navigation bars and lay the Unity view out as if they were absent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.mUnityPlayer.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
}
