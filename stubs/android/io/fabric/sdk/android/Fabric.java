/*
 * Stand-in for Fabric (not served here): crash reporting is not rebuilt; with() starts nothing and
 * reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Kits are ignored and each call gives a new object, unlike Fabric, which keeps one shared
     * instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
