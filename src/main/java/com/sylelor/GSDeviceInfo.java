package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.godgame.ToolBox.CodeUtility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sylelor.activity.GameActivity;

import java.util.UUID;

/**
 * Device and install facts for the game's reports; the context comes from GSGameInstance.
 */
public class GSDeviceInfo {
    private static final String SP_KEY_UUID = "GS_UUID";
    private static final String SP_KEY_UUID2 = "GS_UUID2";
    private static final String SP_KEY_FCM_TOKEN = "GS_FCM_TOKEN";

    private static String sUUID = null;
    private static String sAnotherUUID = null;
    // Set by EntryActivity, which runs before GSGameInstance has a context.
    private static String sNotifyID = null;

    private static Context getContext() {
        return GSGameInstance.getSharedInstance().getContext();
    }

    public static void init() {
        sUUID = getKeptID(SP_KEY_UUID);
        sAnotherUUID = getKeptID(SP_KEY_UUID2);
    }

    /** The id under key, made on first use and kept in getSharedPreferences(). */
    private static String getKeptID(String key) {
        SharedPreferences prefs = getSharedPreferences();
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    public static String getUUID() {
        if (sUUID == null)
            init();
        return sUUID;
    }

    public static String getAnotherUUID() {
        if (sAnotherUUID == null)
            init();
        return sAnotherUUID;
    }

    public static String getAndroidID() {
        return CodeUtility.getAndroidID(getContext());
    }

    /** The installed package; GSAccount names its SharedPreferences file after it. */
    public static String getContainerBundleID() {
        return getContext().getPackageName();
    }

    /** The game's own bundle: the installed package, as this app is no container. */
    public static String getBundleID() {
        return getContext().getPackageName();
    }

    /** versionName of the installed package. */
    public static String getGameVersion() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static boolean getIsDownloadFromGooglePlay() {
        return GSUpdateAPK.checkIsDownloadFromGooglePlay(getContext());
    }

    /**
     * A build with its own enc (manifest meta-data CustomENC, 0 = none) is the maker's own APK;
     * Play installs carry their enc in the install referrer instead.
     */
    public static boolean getEncIsDownloadFormSylelor() {
        try {
            return getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getInt("CustomENC") != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 0: this app is a single game of its own, not a container hosting games (type 3). */
    public static int getIsContainer() {
        return 0;
    }

    /** The game number the app's own files use (bill.php's game=45). */
    public static int getGameNumber() {
        return GameActivity.GAME_VERSION2;
    }

    public static void setNotifyID(String notifyID) {
        sNotifyID = notifyID;
    }

    public static SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(getContainerBundleID(), Context.MODE_PRIVATE);
    }

    /** Asks the push service for this device's token and keeps it. */
    public static void fetchFCMPushNotifyToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null)
            getSharedPreferences().edit().putString(SP_KEY_FCM_TOKEN, token).commit();
    }
}
