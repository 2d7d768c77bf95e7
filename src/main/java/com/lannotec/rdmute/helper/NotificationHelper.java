/*
 * Posts and removes the app's ongoing, low-priority service notifications for the calendar,
 * do-not-disturb and timer modes. The constructor registers the notification channel on Android O
 * and later, which must exist there before any notification on it is shown. Each build method
 * creates a broadcast PendingIntent to NotificationReceiver with an unmute action for its mode,
 * attaches it as an unmute button, and posts only if PREF_NAME_SHOW_SERVICE_NOTIFICATIONS is on.
 * All modes use notification id 0, so posting one replaces another, and each cancel method removes
 * whichever mode's notification is showing.
 */
package com.lannotec.rdmute.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lannotec.rdmute.R;
import com.lannotec.rdmute.receivers.NotificationReceiver;

public class NotificationHelper {

    private Context context;
    /**
     * The one channel id used by every notification built here; the builders reference it on API
     * 26 and later.
     */
    private String CHANNEL_ID = "rd_mute_service_notifications";

    public NotificationHelper(Context appContext) {

        this.context = appContext;
        // This runs on every construction; registering an existing channel id again only updates
        // its name and description, so creating many helpers is fine.
        createNotificationChannel();

    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_description);
            // IMPORTANCE_MIN gives the channel no sound and keeps it out of the status bar; the
            // builders' PRIORITY_MIN does the same job on devices before O.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void buildCalendarModeNotification() {

        // All three modes share this id, so at most one mode notification is shown at a time.
        int notificationId = 0;

        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.setAction("com.lannotec.rdmute.NOTIFICATION_CALENDAR_MODE_UNMUTE");
        notificationIntent.putExtra(Constants.EXTRA_NOTIFICATION_ID, notificationId);
        // Request code 0 and flags 0 are the same for every mode, but PendingIntent identity
        // includes the action and not the extras, so each mode gets its own PendingIntent. With
        // flags 0, an existing one is reused with its original extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_rdmute_icon_status)
                .setContentTitle(context.getString(R.string.notification_content_title))
                .setContentText(context.getString(R.string.str_calendar_mode_notification_description))
                .setOngoing(true)
                .setColor(Color.argb(0xff, 0x3F, 0x73, 0xAE))
                .addAction(R.drawable.ic_stat_rdmute_icon_status, context.getString(R.string.btn_unmute), pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // When the setting is off, the notification is built but not posted, and one that is
        // already shown is not removed.
        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_SHOW_SERVICE_NOTIFICATIONS, true)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, builder.build());
        }

    }

    /**
     * Same as the calendar builder apart from the action string and the content text; it shares id
     * 0, so it replaces a calendar or timer notification.
     */
    public void buildDoNotDisturbModeNotification() {


        int notificationId = 0;

        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.setAction("com.lannotec.rdmute.NOTIFICATION_DND_MODE_UNMUTE");
        notificationIntent.putExtra(Constants.EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_rdmute_icon_status)
                .setContentTitle(context.getString(R.string.notification_content_title))
                .setContentText(context.getString(R.string.str_dnd_mode_notification_description))
                .setOngoing(true)
                .setColor(Color.argb(0xff, 0x3F, 0x73, 0xAE))
                .addAction(R.drawable.ic_stat_rdmute_icon_status, context.getString(R.string.btn_unmute), pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_SHOW_SERVICE_NOTIFICATIONS, true)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, builder.build());
        }

    }

    /**
     * Same as the other builders apart from the timer action and text, again using id 0.
     */
    public void buildTimerModeNotification() {

        int notificationId = 0;

        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.setAction("com.lannotec.rdmute.NOTIFICATION_TIMER_MODE_UNMUTE");
        notificationIntent.putExtra(Constants.EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_rdmute_icon_status)
                .setContentTitle(context.getString(R.string.notification_content_title))
                .setContentText(context.getString(R.string.str_timer_mode_notification_description))
                .setOngoing(true)
                .setColor(Color.argb(0xff, 0x3F, 0x73, 0xAE))
                .addAction(R.drawable.ic_stat_rdmute_icon_status, context.getString(R.string.btn_unmute), pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_SHOW_SERVICE_NOTIFICATIONS, true)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, builder.build());
        }

    }

    public void cancelTimerModeNotification() {

        int notificationId = 0;
        //Close notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancelling id 0 removes whichever mode's notification is shown, not only the timer one.
        notificationManager.cancel(notificationId);


    }

    public void cancelCalendarModeNotification() {

        int notificationId = 0;
        //Close notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancels the same id 0 as the other two cancel methods, so the three are interchangeable.
        notificationManager.cancel(notificationId);


    }

    public void cancelDoNotDisturbModeNotification() {

        int notificationId = 0;
        //Close notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancels id 0, which also removes a calendar or timer notification if one is shown.
        notificationManager.cancel(notificationId);


    }
}
