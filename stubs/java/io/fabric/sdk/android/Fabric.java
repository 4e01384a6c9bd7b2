// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (crash reporting service, not available here):
// it starts nothing and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return instance;
    }
}
