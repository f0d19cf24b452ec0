/*
 * Sets up a camera preview by creating a CameraNative at the size held in
 * UnityAdaptActivity.UVCWidth and UVCHeight, then attaching a 1x1 SurfaceView to the activity as
 * its preview surface. Preview starts in PreviewSurfaceCallback once that surface exists, and that
 * callback also sets previewReady. The helper registers itself as a MainActivityListener, so the
 * activity's onDestroy removes the view, releases the camera and unregisters it. The other
 * lifecycle hooks do nothing.
 */
package com.selvalix.unityadapt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class NV21CameraHelper implements MainActivityListener
{
    static String TAG = NV21CameraHelper.class.getSimpleName();

    private SurfaceView surfaceView = null;
    CameraNative mCamera = null;

    private Activity activity = null;

    /**
     * Never changed in this class, so it stays true. If it were false, no surface callback would
     * be added and nothing here would start preview.
     */
    private boolean useSurface = true;

    private SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);

    /**
     * Set to true by PreviewSurfaceCallback after startPreview has been called.
     */
    boolean previewReady;
    
    /**
     * UnityAdaptActivity.m_Instance must already be set, and UVCWidth and UVCHeight must already
     * hold the wanted size, for example through CreateUVCCamera, because both are read here. A
     * null activity only logs and leaves the helper unregistered.
     */
    public final void initPreview(Activity activity)
    {
        this.activity = activity;

        if (this.activity == null)
        {
            Log.d(TAG, "mContext == null at onInit NV21CameraHelper"); 
        }
        else {
            this.activity.getSystemService(Context.WINDOW_SERVICE);
            this.mCamera = new CameraNative();

            int w = UnityAdaptActivity.UVCWidth;
            int h = UnityAdaptActivity.UVCHeight;

            boolean hasError = false;
            
            // Asks for 30 frames per second. On failure no view is added, but the helper is still
            // registered below, so onDestroy still releases the CameraNative.
            if (!this.mCamera.Init(w, h, 30)) {
            	hasError = true;
            }

            if (hasError) {
                Log.e(TAG, "fail to init camera!");
            }
            else {
                this.surfaceView = new SurfaceView(this.activity);

                if (this.useSurface) {
                    SurfaceHolder holder = this.surfaceView.getHolder();
                    holder.addCallback(this.surfaceCallback);
                }

                Log.d(TAG, "createView");
                
                // The view is 1x1 at the top-right corner, because the surface is only there to
                // give the camera a preview display, not to be seen.
                WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(); 
                
                wmParams.format = PixelFormat.RGBA_8888;     
                wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
                wmParams.width = 1;
                wmParams.height = 1;
                
                activity.addContentView(this.surfaceView, wmParams);
                // UNSPECIFIED specs with size 0 let the view report its own wanted size at once.
                this.surfaceView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            }
            
            UnityAdaptActivity.m_Instance.RegMainActivityListeners(this);
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        
    }
    
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "NV21 Camera Helper destroyed");

        // The view is detached from the parent addContentView gave it. A failure there is reported
        // through CallbackAdapt.debug, and the camera below is still released.
        if (this.surfaceView != null && this.activity != null) {
        	try {
        		((ViewGroup) this.surfaceView.getParent()).removeView(this.surfaceView);
        		this.surfaceView = null;
				Log.d(TAG, "mSvPreview removed");
			} catch (Exception e) {
				CallbackAdapt.debug("Exception:" + e.toString());
				e.printStackTrace();
			}
		}

        if (this.mCamera != null) {
            Log.d(TAG, "Release Camera Native Start");
            this.mCamera.releaseCamera();
            this.mCamera = null;
            Log.d(TAG, "Release Camera Native End");
        }
        
        UnityAdaptActivity.m_Instance.UnRegMainActivityListeners(this);
    }

    @Override
    public void onPause()
    {
        
    }

    @Override
    public void onResume()
    {
        
    }
}
