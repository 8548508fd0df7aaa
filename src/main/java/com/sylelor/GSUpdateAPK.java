package com.sylelor;

import android.content.Context;

/**
 * Where the installed APK came from.
 */
public class GSUpdateAPK {

    public static boolean checkIsDownloadFromGooglePlay(Context context) {
        return "com.android.vending".equals(getInstallerPackageName(context));
    }

    /**
     * The package that installed this app, or "" when none is recorded (e.g. adb or a browser).
     */
    public static String getInstallerPackageName(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }
}
