/*
 * Shows a short crash toast from a background thread, using the CrashHandler's context and the
 * static CrashHandler.exceptionInfo text; non-empty text is added to the toast and logged.
 */
package com.selvalix.unityadapt;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

final class CrashToastThread extends Thread {

    private CrashHandler crashHandler;

    CrashToastThread(CrashHandler crashHandler) {
        super();
        this.crashHandler = crashHandler;
    }

    public final void run() {
        // Toast needs a Looper on the calling thread, so this worker gets one here. loop() at the
        // end keeps it running so the toast can be shown, and it does not return on its own.
        Looper.prepare();

        String exstr = CrashHandler.exceptionInfo;
        if(exstr.isEmpty()){
            Toast.makeText(this.crashHandler.context, "UnityAdapt handleException", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.crashHandler.context, "UnityAdapt handleException Ex:" + CrashHandler.exceptionInfo, Toast.LENGTH_SHORT).show();
            Log.d("CrashHandler", "UnityAdapt handleException Ex:" + CrashHandler.exceptionInfo);
        }
        Looper.loop();
    }
}
