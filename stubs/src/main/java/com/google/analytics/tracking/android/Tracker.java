// Stand-in for the Google Analytics v3 SDK (not served by any registry): keeps the hits it is
// sent; nothing leaves the machine.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	/** Fields given to set(); they go into every later hit. */
	private final Map<String, String> fields = new HashMap<String, String>();
	/** Every hit sent, in order: the set fields, the tracking id ("&tid") and the hit's own params. */
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.put("&tid", trackingId);
		hit.putAll(params);
		hits.add(hit);
	}
}
