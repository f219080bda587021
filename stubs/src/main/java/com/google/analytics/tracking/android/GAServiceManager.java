// Stand-in for the Google Analytics v3 SDK (not served by any registry): there is no service to
// dispatch to; the hits stay in their Tracker.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static GAServiceManager instance;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}

	/** Nothing leaves the machine, so there is nothing to dispatch. */
	public void dispatchLocalHits() {
	}
}
