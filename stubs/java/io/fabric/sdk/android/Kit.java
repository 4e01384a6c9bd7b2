// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (crash reporting service, not available here).
package io.fabric.sdk.android;

public abstract class Kit {
}
