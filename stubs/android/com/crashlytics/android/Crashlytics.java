/*
 * Stand-in for the Crashlytics kit (not served here): it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Unlike Crashlytics, this class has no static log or logException methods.
 */
public class Crashlytics extends Kit {
}
