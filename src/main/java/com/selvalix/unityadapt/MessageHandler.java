package com.selvalix.unityadapt;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class MessageHandler extends Handler{
	
	private UnityAdaptActivity activity;
	MessageHandler(UnityAdaptActivity activity)
	{
		this.activity = activity;
	}
	@Override  	  
    public final void handleMessage(Message msg)  
    {  
		// msg.what is first mapped through MessageCodeTable.codes(); the mapped code is 1-based,
		// so it must be at least 1 and no larger than the length of UnityAdaptStateTable.states.
		int what = MessageCodeTable.codes()[msg.what]; //it is the msg code
		switch(UnityAdaptStateTable.states[what - 1])
		{
		case 1:
		{
			activity.ShowNoDevieceDialog();					
		}break;

		case 2:
		{
			activity.unknownErrorDialog.show();
		}break;
		
		case 3:
		{
			// 打开UVC相机
			Log.d("UnityAdaptAndroid", "StartUVCCamera Start");
			// A repeated start message first releases the running helper's camera and view, as the
			// stop message does, and then builds a fresh helper.
			if (null != activity.m_NV21CameraHelper) activity.m_NV21CameraHelper.onDestroy();
			activity.m_NV21CameraHelper = new NV21CameraHelper();
			activity.m_NV21CameraHelper.initPreview(UnityAdaptActivity.m_Instance);
			activity.RegMainActivityListeners(activity.m_NV21CameraHelper);
			Log.d("UnityAdaptAndroid", "StartUVCCamera End");
		}break;
		case 4:
		{
			Log.d("UnityAdaptAndroid", "Msg call Stop CameraService.");
			if (null != activity.m_NV21CameraHelper)
			{
			    // Cleared after onDestroy so the next start message builds a fresh helper.
			    activity.m_NV21CameraHelper.onDestroy();
			    activity.m_NV21CameraHelper = null;
			}
		}break;
		case 5:
		{
			// USB插拔状态
			if(msg.arg1 != 0)
			{
				Log.d("USB", "USB ON");
			}
			else
			{
				Log.d("USB", "USB OFF");
			}
		}break;
		default: break;
		}	
    }
}
