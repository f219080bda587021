// Stand-in for Google Maps Android API v2 (needs Google Play services; not served by any
// registry): the stand-in map needs nothing loaded.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
