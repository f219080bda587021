package com.jalveza.map;

/**
 * Listener to track drawer events
 */
public interface FragmentDrawerListener {
    /**
     * Both have empty defaults in JalvezaFragment.
     */
    public void onDrawerOpen();
    public void onDrawerClose();
}
