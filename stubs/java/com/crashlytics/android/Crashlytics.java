// Stand-in for com.crashlytics.android.Crashlytics (Fabric crash reporting kit, not available here): does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
