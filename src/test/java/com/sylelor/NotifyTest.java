/*
 * Drives GSNotify's scheduling, repeating and cancelling through the shadow AlarmManager of a
 * freshly set-up game activity. Requests are JSON strings built by one helper, with the timing
 * fields spliced in as raw text. Firing an alarm and idling the main looper then reveals the
 * posted notification and where tapping it leads. Other cases cover missing keys, a non-numeric
 * id, and scheduling after the game activity is gone.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sylelor.activity.EntryActivity;
import com.sylelor.activity.GSNotify;
import com.sylelor.activity.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private ActivityController<GameActivity> game;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The shadow of the game's AlarmManager lets the tests list, peek and fire the scheduled
        // alarms.
        alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds the request; time is raw JSON text, either a trigger field or date, hour and minute
     * fields, while id and interval go in as numbers.
     */
    private static String json(String msg, int id, String time, int interval) {
        return "{\"msg\":\"" + msg + "\",\"bg\":\"b\",\"big\":\"g\",\"sound\":\"s\",\"icon\":\"i\",\"id\":" + id
                + "," + time + ",\"interval\":" + interval + "}";
    }

    @Test
    public void alarmShowsNotificationThatOpensGame_cancelledAlarmGone() throws Exception {
        long now = System.currentTimeMillis();
        GSNotify.scheduleNotify(json("Come back", 5, "\"trigger\":3600", 0));
        GSNotify.scheduleFixNotify(json("Daily", 6, "\"date\":1,\"hour\":9,\"minute\":30", 0));
        // Both requests produce an alarm; cancelling with the id given as a string removes only
        // the one with id 6.
        assertEquals(2, alarms.getScheduledAlarms().size());
        GSNotify.cancelNotify("6");
        assertEquals(1, alarms.getScheduledAlarms().size());

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Trigger 3600 lands about 3,600,000 ms after now, so the trigger is taken as seconds; the
        // 5000 ms slack covers the time between reading now and scheduling.
        assertEquals(3600000, alarm.getTriggerAtMs() - now, 5000);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification is expected to open EntryActivity, as read from the saved
        // intent of its PendingIntent.
        assertEquals(EntryActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void positiveIntervalRepeats_fixTimeIsDayOffsetAtHourMinute() {
        GSNotify.scheduleNotify(json("a", 1, "\"trigger\":60", 86400));
        // A positive interval makes the alarm repeat; 86400 seconds becomes 86,400,000 ms.
        assertEquals(86400000L, alarms.getNextScheduledAlarm().getIntervalMs());
        GSNotify.scheduleFixNotify(json("b", 2, "\"date\":2,\"hour\":9,\"minute\":30", 60));
        ScheduledAlarm fix = alarms.getNextScheduledAlarm();
        assertEquals(60000L, fix.getIntervalMs());
        // A date of 2 means two days from today, at hour 9 and minute 30 local time; the day is
        // compared by DAY_OF_YEAR.
        Calendar want = Calendar.getInstance();
        want.add(Calendar.DAY_OF_MONTH, 2);
        Calendar got = Calendar.getInstance();
        got.setTimeInMillis(fix.getTriggerAtMs());
        assertEquals(want.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, got.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, got.get(Calendar.MINUTE));
    }

    @Test
    public void missingKeysAndBadId() {
        GSNotify.scheduleNotify(json("a", 7, "\"trigger\":60", 0));
        // Renaming msg leaves the count at one, so this request adds no second alarm.
        GSNotify.scheduleNotify(json("a", 7, "\"trigger\":60", 0).replace("\"msg\"", "\"m\""));
        assertEquals(1, alarms.getScheduledAlarms().size());
        GSNotify.scheduleNotify(json("a", 7, "\"trigger\":60", 0).replace("\"interval\"", "\"i\""));
        // Without an interval key no alarm remains at all, so the one already scheduled for id 7
        // is gone as well.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        try {
            // The id is parsed as a number, so a word throws NumberFormatException out to the
            // caller.
            GSNotify.cancelNotify("seven");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void noContextAfterGameDestroyed_scheduleDoesNothing() {
        // Destroying the game activity is expected to leave GSNotify without a context, so the
        // scheduling call below adds nothing.
        game.pause().stop().destroy();
        GSNotify.scheduleNotify(json("a", 8, "\"trigger\":60", 0));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
