/*
 * Static entry points for Unity. InitDangBeiSDK records the activity, using
 * UnityPlayer.currentActivity when it is given null, and hands it to the manager singleton. Pay
 * forwards the argument map unchanged.
 */
package com.selvalix.sdk.dangbei;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class DangBeiAdapter {
    public static String Tag = "DangbeiAdapter";
    public static Activity mContext;

	public static void InitDangBeiSDK(Activity context) {
        Log.i("DangBeiTest","In InitDangBeiSDK"+ context);
		if(context == null){
			context = UnityPlayer.currentActivity;
			if(context == null)
				Log.e(Tag,"Can't found UnityPlayer.currentActivity");
		}
		
		// Keeps the first non-null activity, but the manager is re-initialised with the passed
		// context on every call.
		if(mContext == null) 
			mContext = context;
		
		DangBeiSDKManager.Instance().Init(context);
    }
	
    public static void Pay(HashMap<String,String> argument) {
        Log.i("DangBeiTest","In DangBeiSDK's Pay!");
		DangBeiSDKManager.Instance().Pay(argument);
    }
}
