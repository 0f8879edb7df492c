package com.selvotra.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * A BroadcastReceiver subclass that displays a local notification to the user.
 * 
 * <p>
 * <code>NotificationService</code> sets alarms that, when activated, launch a broadcast intent. This intent is then
 * directed to NotificationAlarmReceiver.onReceive, which creates the notification.
 * </p>
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {


    /**
     * The default amount of time to leave the notification LED on, in milliseconds.
     */
    private static final int DEFAULT_LED_ON_MS = 200;

    /**
     * The default amount of time to leave the notification LED off, in milliseconds.
     */
    private static final int DEFAULT_LED_OFF_MS = 200;


    @Override
    public void onReceive(Context context, Intent notificationIntent) {

        // Display the notification
        Log.d(NotificationService.TAG, "Notification broadcast received");

        // Check the intent is for this package
        final String packageName = notificationIntent.getStringExtra(NotificationService.EXTRA_INTENDED_PACKAGE);
        if ( packageName == null || packageName.equals(context.getPackageName()) ) {

            Log.d(NotificationService.TAG, "Intended package: " + packageName);

            final NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Create an intent to open the app when the notification content is selected
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(
                    context, UnityPlayerActivity.class), 0);

            // Use a compatibility builder here for backwards compatibility
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // Populate default elements required by notification
            builder.setAutoCancel(notificationIntent.getBooleanExtra(NotificationService.EXTRA_AUTO_CANCEL, true))
                    .setContentTitle(notificationIntent.getStringExtra(NotificationService.EXTRA_CONTENT_TITLE))
                    .setContentText(notificationIntent.getStringExtra(NotificationService.EXTRA_CONTENT_TEXT))
                    .setSubText(notificationIntent.getStringExtra(NotificationService.EXTRA_SUB_TEXT))
                    .setGroup(notificationIntent.getStringExtra(NotificationService.EXTRA_GROUP))
                    .setGroupSummary(notificationIntent.getBooleanExtra(NotificationService.EXTRA_GROUP_SUMMARY, false))
                    .setDefaults(notificationIntent.getIntExtra(NotificationService.EXTRA_DEFAULTS, 0))
                    .setContentIntent(contentIntent);

            // Populate optional elements
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_NUMBER) ) {
                builder.setNumber(notificationIntent.getIntExtra(NotificationService.EXTRA_NUMBER, 0));
            }
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_COLOUR) ) {
                builder.setColor(notificationIntent.getIntExtra(NotificationService.EXTRA_COLOUR, 0));
            }
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_LED_COLOUR) ) {
                builder.setLights(notificationIntent.getIntExtra(NotificationService.EXTRA_LED_COLOUR, 0),
                        notificationIntent.getIntExtra(NotificationService.EXTRA_LED_ON_MS, DEFAULT_LED_ON_MS),
                        notificationIntent.getIntExtra(NotificationService.EXTRA_LED_OFF_MS, DEFAULT_LED_OFF_MS));
            }
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_SMALL_ICON) ) {
                builder.setSmallIcon(notificationIntent.getIntExtra(NotificationService.EXTRA_SMALL_ICON, 0));
            }
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_LARGE_ICON_COLOURS)
                    && notificationIntent.hasExtra(NotificationService.EXTRA_LARGE_ICON_WIDTH)
                    && notificationIntent.hasExtra(NotificationService.EXTRA_LARGE_ICON_HEIGHT) ) {
                // Construct a bitmap from a single colour array (slow)
                builder.setLargeIcon(Bitmap.createBitmap(
                        notificationIntent.getIntArrayExtra(NotificationService.EXTRA_LARGE_ICON_COLOURS),
                        notificationIntent.getIntExtra(NotificationService.EXTRA_LARGE_ICON_WIDTH, 0),
                        notificationIntent.getIntExtra(NotificationService.EXTRA_LARGE_ICON_HEIGHT, 0),
                        Bitmap.Config.ARGB_8888));
            }
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_SOUND_URI) ) {
                builder.setSound(Uri.parse(notificationIntent.getStringExtra(NotificationService.EXTRA_SOUND_URI)));
            }
            if ( notificationIntent.hasExtra(NotificationService.EXTRA_VIBRATE) ) {
                builder.setVibrate(notificationIntent.getLongArrayExtra(NotificationService.EXTRA_VIBRATE));
            }

            // Display the notification to the user
            notificationManager.notify(notificationIntent.getIntExtra(NotificationService.EXTRA_NOTIFICATION_ID, 0),
                    builder.build());

        } else {
            Log.d(NotificationService.TAG, "Ignoring notification for different package: " + packageName);
        }
    }
}
