// Stand-in for Fabric's Kit (not served by any registry): the base of the kits that Fabric.with registers.
package io.fabric.sdk.android;

/**
 * This has no members, whereas Fabric's Kit declares getVersion, getIdentifier and doInBackground.
 */
public abstract class Kit {
}
