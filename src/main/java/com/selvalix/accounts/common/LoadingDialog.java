/*
 * A ProgressDialog whose message is set once, at construction, from the caller's text.
 */
package com.selvalix.accounts.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框，显示传入的提示信息
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String msg) {
        super(context);
        setMessage(msg);
    }
}
