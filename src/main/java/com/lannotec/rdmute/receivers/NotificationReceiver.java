/*
 * Handles the unmute actions sent from mute notifications. For calendar, do-not-disturb or timer
 * mode it posts EventBus messages that end that mute, then dismisses the notification whose id
 * came in the intent's extra. The timer branch also clears the stored start time, announces the
 * end with a TimerMuteMessage, and asks a subscriber to start the orientation service and to stop
 * the timer and timer widget services.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;
import com.lannotec.rdmute.widgets.TimerModeWidgetN;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // These are separate ifs rather than else-ifs, but the three action strings differ, so at
        // most one branch runs; an unrecognised action only cancels the notification.
        if(intent.getAction().equals("com.lannotec.rdmute.NOTIFICATION_CALENDAR_MODE_UNMUTE")){
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_CALENDAR_MODE, false));
        }

        if(intent.getAction().equals("com.lannotec.rdmute.NOTIFICATION_DND_MODE_UNMUTE")){
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_DO_NOT_DISTURB_MODE, false));
        }

        if(intent.getAction().equals("com.lannotec.rdmute.NOTIFICATION_TIMER_MODE_UNMUTE")){

            // Writing 0 as the start time matches what TimerMuteReceiver stores when timer mode
            // ends, while a start stores the current time.
            Helper.putPrefLong(context, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0);
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_TIMER_MODE, false));
            EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_ENDED", 0, 0, false));

            // These start and stop lists are the same as in TimerMuteReceiver's end branch, so
            // ending the timer from a notification swaps the same services.
            List<Class<?>> toBeStartedServices = new ArrayList<>();
            toBeStartedServices.add(RdmuteOrientationService.class);

            List<Class<?>> toBeStoppedServices = new ArrayList<>();
            toBeStoppedServices.add(RdmuteTimerServiceV2.class);
            toBeStoppedServices.add(TimerModeWidgetN.TimerModeWidgetService.class);

            EventBus.getDefault().post(new StartFeatureMessage(context, "TIMER SERVICE", toBeStartedServices, toBeStoppedServices));

        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // This runs for every action; if the intent has no id extra, notification id 0 is
        // cancelled.
        notificationManager.cancel(intent.getIntExtra(Constants.EXTRA_NOTIFICATION_ID, 0));

    }

}
