/*
 * Keeps one shared loading dialog in a static field so screens can show and hide it through static
 * calls; showDialog reuses the instance while callers pass the same Context, and otherwise
 * dismisses it and builds a new one, while dismissDialog closes it and clears the field.
 */
package com.selvalix.accounts.common;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class DialogHelper {

    private static LoadingDialog dialog;

    /**
     * 只要传入context 的应当与之前创建的context 相同，否则会leak
     *
     * @param ctx
     * @param msg
     * @return
     */

    public static LoadingDialog showDialog(Context ctx, String msg) {
        return showDialog(ctx, null, msg, true, null);
    }

    /**
     * 只要传入context 的应当与之前创建的context 相同，否则会leak
     *
     * @param ctx
     * @param title
     * @param msg
     * @return
     */
    @Deprecated
    public static LoadingDialog showDialog(Context ctx, String title, String msg, boolean cancelable,
                               android.content.DialogInterface.OnCancelListener onCancelListener) {
        // msg is passed on only when a new dialog is built here; a reused dialog is shown again
        // without receiving it.
        if (dialog == null) {
            dialog = new LoadingDialog(ctx, msg);
        } else {
            if (dialog.getContext() != ctx) {
                Log.e("dialog",
                        "there is a leaked window here,orign context: " + dialog.getContext()
                                + " now: " + ctx);
                dismissDialog();
                dialog = new LoadingDialog(ctx, msg);
            }
        }

        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(onCancelListener);
        dialog.show();

        return dialog;
    }

    public static void dismissDialog() {
        // The field is cleared only after a showing dialog is dismissed without error, so a dialog
        // that is not showing stays cached for reuse.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
            }
        }
    }
}
