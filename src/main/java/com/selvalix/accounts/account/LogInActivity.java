/*
 * Hosts the QR login screen: on creation it inflates the base layout and puts a LogInFragment in
 * the content_fragment container, reusing one the fragment manager has restored.
 */
package com.selvalix.accounts.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selvalix.accounts.common.ResourceUtil;

public class LogInActivity extends FragmentActivity {

    private LogInFragment loginFragment;

    private void showFragment(Fragment fragment) {
        // A fragment already added, as after recreation, keeps its one back-stack entry.
        if (fragment != null && !fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The back-stack entry lets Back pop the login fragment and leave the container empty.
            transaction.addToBackStack(null);
            transaction.replace(ResourceUtil.getId(this, "content_fragment"), fragment);
            transaction.commit();
        }
    }

    private void initFragment() {
        restoreFragment();
    }

    private void restoreFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(
                ResourceUtil.getId(this, "content_fragment"));
        // Any other fragment type already in the container is left showing, and no login fragment
        // is added.
        if (fragment == null || fragment instanceof LogInFragment) {
            loginFragment = (LogInFragment) fragment;
            showLogInFragment();
        }
    }

    public void showLogInFragment() {
        if (loginFragment == null) {
            loginFragment = LogInFragment.newInstance();
        }
        showFragment(loginFragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Once Back has popped the last entry the container is empty, so the activity closes
        // instead of showing a blank screen.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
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
