// Stand-in for Crashlytics' Java crash-reporting kit. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
