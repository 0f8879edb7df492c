/*
 * Tests the NotificationService singleton against Robolectric's shadow alarm and notification
 * managers. scheduleAndFire requests notification 7, checks the alarm this leaves, fires it and
 * idles so the post appears. The tests then inspect the posted notification, a broadcast aimed at
 * another package, and the cancelling of both alarm and post.
 */
package com.selvotra.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.selvotra.UnityTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {

        // The shadows wrap the activity's own system services, so they see what the service
        // schedules and posts.
        activity = UnityTestHost.launch(NotificationService.class).get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** Schedules notification 7 and fires its alarm, as the OS does when the time comes. */
    private void scheduleAndFire() throws Exception {

        final Bundle extras = new Bundle();
        extras.putString(NotificationService.EXTRA_CONTENT_TITLE, "Energy refilled");
        extras.putString(NotificationService.EXTRA_CONTENT_TEXT, "Come back and play");
        extras.putInt(NotificationService.EXTRA_NUMBER, 3);
        extras.putInt(NotificationService.EXTRA_SMALL_ICON, android.R.drawable.ic_dialog_info);
        // Asks for id 7 at 5000 with the wake-up flag true. The asserts below require an
        // RTC_WAKEUP alarm that triggers at exactly 5000.
        NotificationService.getInstance().requestNotification(7, 5000, true, extras);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(5000, alarm.triggerAtTime);
        // The alarm goes to this app's own receiver, which no other app can reach
        final ComponentName receiver = new ComponentName(activity, NotificationAlarmReceiver.class);
        assertEquals(receiver, shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertFalse(activity.getPackageManager().getReceiverInfo(receiver, 0).exported);
        // fireAlarm sends the saved PendingIntent. The idle lets the receiver run and post before
        // the caller looks.
        alarms.fireAlarm(alarm);
        UnityTestHost.idle();
    }

    /** N1, and a broadcast meant for another package posts nothing. */
    @Test
    public void showsScheduledNotification() throws Exception {

        scheduleAndFire();
        // The extras given at scheduling come back as the notification's title, text and number.
        final Notification notification = notifications.getNotification(7);
        assertEquals("Energy refilled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);

        // The intended-package extra names another app, so notification 8 must not be posted. The
        // count staying at 1 shows it was dropped.
        activity.sendBroadcast(new Intent("com.selvotra.actions.DISPLAY_NOTIFICATION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(NotificationService.EXTRA_INTENDED_PACKAGE, "com.other.game")
                .putExtra(NotificationService.EXTRA_NOTIFICATION_ID, 8));
        UnityTestHost.idle();
        assertEquals(1, notifications.size());
    }

    /** N2: cancels a posted notification and its scheduled alarm. */
    @Test
    public void cancelsNotification() throws Exception {

        scheduleAndFire();
        // Scheduling id 7 again with the wake-up flag false gives a plain RTC alarm, so the cancel
        // below has a pending alarm to remove.
        NotificationService.getInstance().requestNotification(7, 9000, false, new Bundle());
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
        NotificationService.getInstance().cancelNotification(7);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.size());
    }
}
