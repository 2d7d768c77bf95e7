/*
 * Turns calendar mute on or off by action. TOGGLE_CALENDAR_MUTE posts a calendar mode
 * SensorMessage with true and shows the calendar notification, and every other action posts false
 * and cancels that notification.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.NotificationHelper;
import com.lannotec.rdmute.messages.SensorMessage;

import org.greenrobot.eventbus.EventBus;

public class CalendarMuteReceiver extends BroadcastReceiver {

    private static final String TAG = "CALENDAR MODE RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the toggle string, including one this code does not expect, is
        // handled as an unmute.
        if(intent.getAction().equals("com.lannotec.rdmute.TOGGLE_CALENDAR_MUTE")) {
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_CALENDAR_MODE, true));
            new NotificationHelper(context).buildCalendarModeNotification();
        }else{
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_CALENDAR_MODE, false));
            new NotificationHelper(context).cancelCalendarModeNotification();
        }
    }


}
