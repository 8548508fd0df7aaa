package com.godgame.ToolBox;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Small device helpers.
 */
public class CodeUtility {
    private static Vibrator sVibrator = null;

    /** Keeps the game's vibrator service. */
    public static void setVibrator(Vibrator vibrator) {
        sVibrator = vibrator;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Total RAM in bytes, from /proc/meminfo's first line ("MemTotal: 2048000 kB"); 0 when unread.
     */
    public static long getTotalMemory_() {
        long total = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String[] memTotal = reader.readLine().split("\\s+");
            reader.close();
            total = Long.parseLong(memTotal[1]) * 1024;
        } catch (Exception e) {
        }
        return total;
    }

    /** A hardware layer when enabled, else a software one. */
    public static void setViewLayerTypeHardwareAccelerated(View view, boolean enabled) {
        view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
