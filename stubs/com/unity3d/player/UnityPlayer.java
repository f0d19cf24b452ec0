/*
 * Stand-in for the Unity engine's player view (com.unity3d.player), which can't be had here.
 * It renders nothing; UnitySendMessage writes each message to the log (tag "UnityPlayer")
 * instead of handing it to the game's C# scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnityPlayer", object + "." + method + ": " + message);
    }
}
