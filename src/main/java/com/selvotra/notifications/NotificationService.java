package com.selvotra.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

public class NotificationService {


    /** Unique identifier of this notification. */
    public static final String EXTRA_NOTIFICATION_ID = "com.selvotra.extras.NOTIFICATION_ID";
    /** The identifier of the package this notification is intended for. */
    public static final String EXTRA_INTENDED_PACKAGE = "com.selvotra.extras.INTENDED_PACKAGE";
    /** Sets the auto-cancel property of the notification, defaulting to <code>true</code>. */
    public static final String EXTRA_AUTO_CANCEL = "com.selvotra.extras.EXTRA_AUTO_CANCEL";
    /** Set the number shown on the notification. */
    public static final String EXTRA_NUMBER = "com.selvotra.extras.NUMBER";
    /** Set the color of the notification. */
    public static final String EXTRA_COLOUR = "com.selvotra.extras.COLOUR";
    /** Set the text (second row) of the notification. */
    public static final String EXTRA_CONTENT_TEXT = "com.selvotra.extras.CONTENT_TEXT";
    /** Set the title (first row) of the notification. */
    public static final String EXTRA_CONTENT_TITLE = "com.selvotra.extras.CONTENT_TITLE";
    /** Set the sub text of the notification. */
    public static final String EXTRA_SUB_TEXT = "com.selvotra.extras.SUB_TEXT";
    /** Set the group name for this notification. */
    public static final String EXTRA_GROUP = "com.selvotra.extras.GROUP";
    /** Set this notification as a group summary. */
    public static final String EXTRA_GROUP_SUMMARY = "com.selvotra.extras.GROUP_SUMMARY";
    /** Sets the colour, sound, vibrate flags associated with the notification. */
    public static final String EXTRA_DEFAULTS = "com.selvotra.extras.EXTRA_DEFAULTS";
    /** Set the notification small icon resource. */
    public static final String EXTRA_SMALL_ICON = "com.selvotra.extras.EXTRA_SMALL_ICON";
    /** Set the colours of the notification large icon. */
    public static final String EXTRA_LARGE_ICON_COLOURS = "com.selvotra.extras.LARGE_ICON_COLOURS";
    /** Set the width of the notification large icon. */
    public static final String EXTRA_LARGE_ICON_WIDTH = "com.selvotra.extras.LARGE_ICON_WIDTH";
    /** Set the height of the notification large icon. */
    public static final String EXTRA_LARGE_ICON_HEIGHT = "com.selvotra.extras.LARGE_ICON_HEIGHT";
    /** Sets the sound to play when the notification is displayed. */
    public static final String EXTRA_SOUND_URI = "com.selvotra.extras.EXTRA_SOUND_URI";
    /** Sets a custom vibrate pattern to play when the notification is displayed. */
    public static final String EXTRA_VIBRATE = "com.selvotra.extras.EXTRA_VIBRATE";
    /** Sets the notification light colour. */
    public static final String EXTRA_LED_COLOUR = "com.selvotra.extras.LED_COLOUR";
    /** Sets the notification light on period. */
    public static final String EXTRA_LED_ON_MS = "com.selvotra.extras.LED_ON_MS";
    /** Sets the notification light off period. */
    public static final String EXTRA_LED_OFF_MS = "com.selvotra.extras.LED_OFF_MS";

    /** Tag for debugging notification output. */
    public static final String TAG = "SelvoTra-Notification";

    /**
     * The action triggered by all the pending intents. A variety of intents are used to reflect the differing
     * pending notifications.
     */
    private static final String ACTION_DISPLAY_NOTIFICATION = "com.selvotra.actions.DISPLAY_NOTIFICATION";

    /** Return instance of the singular notification scheduler. */
    private static NotificationService instance;


    private PendingIntent createPendingIntent(final int requestCode, final Bundle notificationBundle) {

        // Create an intent that knows which notification to display, for this app's receiver alone
        Intent intent = new Intent(ACTION_DISPLAY_NOTIFICATION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(UnityPlayer.currentActivity, NotificationAlarmReceiver.class);

        // Add the notification data to the intent
        if ( notificationBundle != null ) {
            intent.putExtras(notificationBundle);
        }

        // Wrap intent up into a pending intent that launches the broadcast receiver
        return PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /** Private constructor, use {@link #getInstance()}. */
    private NotificationService() {

        Log.d(TAG, "Initialising " + TAG);
    }


    /** Singleton accessor. */
    public static NotificationService getInstance() {

        if ( instance == null ) {
            instance = new NotificationService();
        }

        return instance;
    }


    /**
     * Cancels a notification and/or request notification
     * 
     * @param notificationID
     *            The unique identifier of the notification
     */
    public void cancelNotification(final int notificationID) {

        // Cancel the pending alarm
        final AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent(notificationID, null));

        // Clean up existing notifications, ignored if notification not visible
        final NotificationManager notifications = (NotificationManager)UnityPlayer.currentActivity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancel(notificationID);

        Log.d(TAG, "Notification " + notificationID + " cancelled");
    }


    /**
     * Schedule a notification for the future.
     * <p>
     * This method request an Alarm from the OS which triggers a broadcast intent, which in turn fires the notification
     * creation process.
     * 
     * @param notificationID
     *            The unique identifier of the notification
     * @param deliveryTimeUTCMilliseconds
     *            The time to display the notification, in milliseconds, since January 1, 1970 (UTC)
     * @param wakeUpDevice
     *            Whether the alarm should wake up the device when it goes off
     * @param androidExtras
     *            Additional parameters associated with displaying the notification
     */
    public void requestNotification(final int notificationID, final long deliveryTimeUTCMilliseconds,
            final boolean wakeUpDevice, Bundle androidExtras) {

        // Register an alarm with the OS, it will fire later on and trigger a notification for the user
        final AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity
                .getSystemService(Context.ALARM_SERVICE);

        // Add extra that identifies this notification
        androidExtras.putInt(EXTRA_NOTIFICATION_ID, notificationID);
        androidExtras.putString(EXTRA_INTENDED_PACKAGE, UnityPlayer.currentActivity.getPackageName());

        alarmManager.set(wakeUpDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, deliveryTimeUTCMilliseconds,
                createPendingIntent(notificationID, androidExtras));

        Log.d(TAG, "Alarm time: " + deliveryTimeUTCMilliseconds);
        Log.d(TAG, "Notification " + notificationID + " set for " + new Date(deliveryTimeUTCMilliseconds));
    }
}
