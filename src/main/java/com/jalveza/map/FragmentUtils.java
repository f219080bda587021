package com.jalveza.map;

/**
 * Holds one mutable static flag, read by every JalvezaFragment on transition.
 */
public class FragmentUtils {

	// When set, fragments skip their transition animations
	public static boolean sDisableFragmentAnimations = false;
	
}
