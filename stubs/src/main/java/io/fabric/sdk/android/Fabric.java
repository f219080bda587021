// Stand-in for the Fabric SDK (not served by any registry): Fabric.with only keeps the kits it is
// given; no crash report leaves the machine.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private final Kit[] kits;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric(kits);
	}
}
