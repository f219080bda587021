/*
 * Holds one global mutable flag, false until some caller sets it.
 */
package com.jalveza.utils;

public class FragmentUtils {
    public static boolean sDisableFragmentAnimations = false;
}
