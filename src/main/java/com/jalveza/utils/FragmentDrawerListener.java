/*
 * Callback contract with two no-argument notifications, for a drawer opening and closing.
 */
package com.jalveza.utils;

public interface FragmentDrawerListener {
    public void onDrawerOpen();
    public void onDrawerClose();

}
