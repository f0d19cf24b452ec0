/*
 * Hosts the WeChat pay screen as one WxPayFragment in the content_fragment container of the
 * activity_base layout. On create, it reuses a fragment that the fragment manager restored, or
 * creates a new one, and adds it with a back-stack entry. Pressing back pops that entry, and once
 * the stack is empty the activity finishes.
 */
package com.selvalix.accounts.pay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selvalix.accounts.common.ResourceUtil;

public class PayActivity extends FragmentActivity {

    private WxPayFragment payFragment;

    private void replaceFragment(Fragment fragment) {
        // A fragment already added, as after recreation, keeps its one back-stack entry.
        if (null != fragment && !fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(ResourceUtil.getId(this, "content_fragment"), fragment);
            transaction.commit();
        }
    }

    /* ---------------------------------------------------------- */

    private void initFragment() {
        restoreFragment();
    }

    // 获取缓存的fragment
    private void restoreFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceUtil.getId(this, "content_fragment"));
        // A restored fragment of any other type is left in place, and no pay fragment is shown.
        if (null == fragment || fragment instanceof WxPayFragment) {
            payFragment = (WxPayFragment) fragment;
            showPayFragment();
        }
    }

    public void showPayFragment() {
        // A new instance is made only when no WxPayFragment was restored.
        if (null == payFragment) {
            payFragment = WxPayFragment.newInstance();
        }
        replaceFragment(payFragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already popped the pay fragment's entry, so the count is usually
        // zero here and the activity finishes instead of showing an empty container.
        if (0 < getSupportFragmentManager().getBackStackEntryCount()) {

        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_base"));

        initFragment();
    }
}
