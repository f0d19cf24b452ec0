/*
 * A TextView that, in each of its three constructors, replaces its typeface with the fzzy.ttf font
 * from the app's assets, so it works the same whether built from a layout or from code.
 */
package com.selvalix.accounts.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class PayTextView extends TextView {

    public PayTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public PayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public PayTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // A new Typeface is created from the assets on every construction.
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fzzy.ttf"));   //加载本地ttf文件
    }
}
