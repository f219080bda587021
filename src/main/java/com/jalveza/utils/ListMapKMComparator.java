package com.jalveza.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders resort rows by their distance in km, nearest first. Every row needs a numeric "dist".
 */
public class ListMapKMComparator implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		return Double.compare(Double.parseDouble(lhs.get("dist")), Double.parseDouble(rhs.get("dist")));
	}
}
