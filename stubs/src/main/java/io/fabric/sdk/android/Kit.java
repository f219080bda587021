// Stand-in for the Fabric SDK (not served by any registry): the base of the kits given to
// Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
