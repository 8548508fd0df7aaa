// Stand-in for Fabric: with() keeps the kits it is given. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] sKits = null;

    public static void with(Context context, Kit... kits) {
        sKits = kits;
    }

    public static boolean isInitialized() {
        return sKits != null;
    }
}
