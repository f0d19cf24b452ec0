/*
 * Base for modal dialogs built from a layout. The constructor creates an android Dialog with the
 * loading_dialog style, then calls the subclass's initContent to fill it. Back presses go through
 * a key listener instead of the Dialog's own cancel handling, so dismissOnBack decides whether
 * back closes the dialog. Subclasses receive clicks through View.OnClickListener and report
 * confirmation to the public ConfirmListener.
 */
package com.selvalix.accounts.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.selvalix.accounts.common.ResourceUtil;

public abstract class BaseDialog implements View.OnClickListener {
    public ConfirmListener listener;

    protected boolean dismissOnBack = true;
    protected final Context context;
    protected Dialog dialog;
    protected LayoutInflater inflater;

    /**
     * initContent runs from here, before a subclass's own field initializers execute. A subclass
     * field assigned in initContent must not also have an initializer, or the initializer will
     * reset it after this constructor returns.
     */
    protected BaseDialog(Context context){
        this.context = context;
        createDialog();
        initContent();
    }

    protected abstract void initContent();

    public void setConfirmListener(ConfirmListener listener){
        this.listener = listener;
    }

    public void createDialog(){
        // With a null context, dialog and inflater stay null, and show and dismiss then do
        // nothing.
        if (context != null){
            inflater = LayoutInflater.from(context);
            dialog = new Dialog(context, ResourceUtil.getStyleId(context,"loading_dialog"));
            dialog.setCancelable(false);   //设置点击返回键不可关闭..
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // This reacts to any back key event, both down and up. It returns false, so
                    // the event is not reported as consumed.
                    if (dismissOnBack && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
                        dismiss();
                    }
                    return false;
                }
            });
        }
    }

    private View.OnHoverListener hoverListener = new View.OnHoverListener() {
        @Override
        public boolean onHover(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER){
                view.requestFocus();
            }
            return false;
        }
    };

    public void show(){
        if (dialog != null){
            dialog.show();
        }
    }

    public void dismiss(){
        if (dialog != null){
            dialog.dismiss();
        }
    }


    public interface ConfirmListener{
        void onConfirm();
    }
}
