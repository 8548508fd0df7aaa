package com.godgame.ToolBox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sylelor.activity.EntryActivity;

/**
 * Fired by GSNotify's alarms: shows the extra "msg" in a notification that opens the game. The
 * extras background_img, big_img, sound and icon_img name art and sounds the app does not hold,
 * so the framework's info icon and the default sound stand in for them.
 */
public class GodGameLocalNotification extends BroadcastReceiver {
    private static final String CHANNEL_ID = "godgame_local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, EntryActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(appName)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(open);

        // One id per message text: different messages stay side by side, a repeat replaces its own.
        manager.notify(msg == null ? 0 : msg.hashCode(), builder.build());
    }
}
