/*
 * Starts or ends timer mode by action. TOGGLE_MUTE stores the current time as the timer start and
 * posts messages that begin the timer mute. Any other action cancels the timer notification, sets
 * the start time to zero and posts messages that end the mute. It also asks an EventBus subscriber
 * to start the orientation service and to stop the timer and widget services.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.NotificationHelper;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;
import com.lannotec.rdmute.widgets.TimerModeWidgetN;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TimerMuteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.lannotec.rdmute.TOGGLE_MUTE")) {

            // A nonzero start time records when the mute began; the end branch below and other
            // receivers set it back to 0.
            Helper.putPrefLong(context, Constants.PREF_NAME_TIMER_MODE_START_TIME, System.currentTimeMillis());
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_TIMER_MODE, true));
            // In both branches max and progress are 0, so subscribers must tell a start from an
            // end by isActive or the message text.
            EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_STARTED", 0, 0, true));

        }else{

            new NotificationHelper(context).cancelTimerModeNotification();
            Helper.putPrefLong(context, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0);
            EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_TIMER_MODE, false));
            EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_ENDED", 0, 0, false));

            // Both lists travel in one message, so a single subscriber starts the orientation
            // service and stops the timer and timer widget services together.
            List<Class<?>> toBeStartedServices = new ArrayList<>();
            toBeStartedServices.add(RdmuteOrientationService.class);

            List<Class<?>> toBeStoppedServices = new ArrayList<>();
            toBeStoppedServices.add(RdmuteTimerServiceV2.class);
            toBeStoppedServices.add(TimerModeWidgetN.TimerModeWidgetService.class);

            EventBus.getDefault().post(new StartFeatureMessage(context, "TIMER SERVICE", toBeStartedServices, toBeStoppedServices));

        }
    }

}
