package com.jalveza.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders events by their start date, earliest first. "date_start" is yyyy-MM-dd, whose text order
 * is the date order.
 */
public class EventComparator implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		return lhs.get("date_start").compareTo(rhs.get("date_start"));
	}
}
