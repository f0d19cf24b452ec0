/*
 * A confirmation dialog with a title, a price line, a status icon and one confirm button, all
 * looked up by resource name through ResourceUtil. Callers usually get it from getInstance, fill
 * it with setTitle, setPrice and setStatus, set a ConfirmListener and call show. Pressing confirm
 * clears the shared instance, dismisses the dialog and then calls the listener, so the next
 * getInstance builds a new dialog.
 */
package com.selvalix.accounts.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvalix.accounts.common.ResourceUtil;

public class ConfirmDialog extends BaseDialog {
    private PayTextView titleView;
    private PayTextView priceView;
    private ImageView iconView;
    private Button confirmButton;

    /**
     * One shared dialog, reused only while callers pass the same Context. A confirm click clears
     * it.
     */
    private static ConfirmDialog instance;

    public static ConfirmDialog getInstance(Context context){
        // Contexts are compared by reference. A different Context, or a confirm click since the
        // last call, yields a new dialog.
        if (instance == null || instance.context != context){
            instance = new ConfirmDialog(context);
        }

        return instance;
    }

    public ConfirmDialog(Context context) {
        super(context);
    }

    private void bindViews(View v) {
        confirmButton = v.findViewById(ResourceUtil.getId(context,"pay_recharge_confirm"));
        confirmButton.setOnClickListener(this);
        titleView = v.findViewById(ResourceUtil.getId(context,"pay_confirm_title"));
        iconView = v.findViewById(ResourceUtil.getId(context,"pay_confirm_icon"));
        priceView = v.findViewById(ResourceUtil.getId(context,"pay_prices_dialog"));


        // Gives the confirm button initial focus so key or remote navigation starts on it.
        if (!confirmButton.isFocused()){
            confirmButton.requestFocus();
        }
    }

    @Override
    protected void initContent() {
        View contentView = inflater.inflate(ResourceUtil.getLayoutId(context,"dialog_pay_confirm"), null);

        int width = (int) context.getResources().getDimension(ResourceUtil.getDimenId(context,"dialog_with"));
        int height = (int) context.getResources().getDimension(ResourceUtil.getDimenId(context,"dialog_height"));

        RelativeLayout root = contentView.findViewById(ResourceUtil.getId(context,"dialog_pay_confirm_root"));

        // The dialog's size comes from two dimension resources, cut to whole pixels by the int
        // cast.
        dialog.setContentView(root, new LinearLayout.LayoutParams(width,height));


        bindViews(root);

    }

    public void setTitle(String s) {
        // Null or empty text is ignored and the previous title stays; setPrice works the same way.
        if (!TextUtils.isEmpty(s)){
            titleView.setText(s);
        }
    }

    public void setPrice(String s) {
        if (!TextUtils.isEmpty(s)){
            priceView.setText(s);
        }
    }

    public void setStatus(String s){
        if (!TextUtils.isEmpty(s)){
            // Matched without regard to case. Any value other than success or warning leaves the
            // icon unchanged.
            if ("success".equalsIgnoreCase(s)){
                iconView.setImageResource(ResourceUtil.getDrawableId(context,"icon_sucess"));
            }else if ("warning".equalsIgnoreCase(s)){
                iconView.setImageResource(ResourceUtil.getDrawableId(context,"icon_warning"));
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(context,"pay_recharge_confirm")){
            instance = null;
            dismiss();
            if (listener != null){
                listener.onConfirm();
            }
        }
    }
}
