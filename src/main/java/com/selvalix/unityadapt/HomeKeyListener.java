package com.selvalix.unityadapt;

/**
 * Home key presses, short and long, as HomeKeyReceiver reports them.
 */
public interface HomeKeyListener {
    public void onHomeKeyDown();
    public void onLongHomeKeyDown();
}
