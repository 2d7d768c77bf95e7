/*
 * Starts a timer mute that relies on the alarm service instead of a running countdown. Each start
 * shows the timer notification, records the start time in preferences, posts the mute and a start
 * message, and schedules an unmute broadcast for when the configured length runs out. It keeps no
 * timer of its own and is not restarted if killed; destroying it only cancels the notification.
 */
package com.lannotec.rdmute.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.NotificationHelper;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;

import org.greenrobot.eventbus.EventBus;

public class RdmuteTimerServiceV2 extends Service {

    private Context mContext;
    private String TAG = "TIMER SERVICE V2";

    /**
     * With the same request code and action, FLAG_UPDATE_CURRENT yields the same pending intent,
     * so a second start replaces the earlier alarm rather than adding another.
     */
    public static final int REQUEST_CODE = 1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper notificationHelper = new NotificationHelper(mContext);
        notificationHelper.buildTimerModeNotification();

        Helper.putPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, System.currentTimeMillis());

        EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_TIMER_MODE, true));
        // Total and elapsed are zero here; the text marks the start for receivers.
        EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_STARTED", 0, 0, true));

        // Wall-clock deadline, e.g. now plus 600000 ms for a ten-minute setting; a non-numeric
        // preference throws NumberFormatException.
        long dTime = System.currentTimeMillis() + Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));

        // schedule the unmute broadcast when the timer runs out
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.lannotec.rdmute.TOGGLE_UNMUTE");
        PendingIntent pi = PendingIntent.getBroadcast(mContext, REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP follows the wall clock and wakes the device, so changing the system clock
        // moves when the unmute fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dTime, pi);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationHelper notificationHelper = new NotificationHelper(mContext);
        notificationHelper.cancelTimerModeNotification();
    }
}
