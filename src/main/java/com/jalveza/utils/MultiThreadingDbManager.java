/*
 * Holds no state; getInstance creates an instance on its first call and returns that stored
 * instance afterwards.
 */
package com.jalveza.utils;

public class MultiThreadingDbManager {

    private static MultiThreadingDbManager mInstance;

    private MultiThreadingDbManager() {
    }

    public static MultiThreadingDbManager getInstance() {

        if (mInstance == null) {
            mInstance = new MultiThreadingDbManager();
        }

        return mInstance;
    }
}
