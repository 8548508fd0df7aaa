// Stand-in for Crashlytics' native (NDK) crash-reporting kit. It reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
