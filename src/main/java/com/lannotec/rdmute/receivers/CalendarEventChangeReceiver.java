/*
 * Responds to a calendar change broadcast only when calendar mode is enabled in preferences. It
 * first adds calendar mode mutes through Util, then arranges follow-up work: on API 23 (M) and
 * above it schedules a job, and below that it posts a StartFeatureMessage asking an EventBus
 * subscriber to start RdMuteCalendarModeService.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.services.RdMuteCalendarModeService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CalendarEventChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default is false, so if the preference was never stored the broadcast does nothing.
        if(Helper.getPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)){
            Util.addCalendarModeMutes(context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Util.scheduleCalendarModeJob(context);
            }else{
                List<Class<?>> toBeStartedServices = new ArrayList<>();
                toBeStartedServices.add(RdMuteCalendarModeService.class);
                // The stop list is passed as null, which StartFeatureMessage allows, so nothing is
                // stopped.
                EventBus.getDefault().post(new StartFeatureMessage(context, "RDMUTE HELPER", toBeStartedServices, null));
            }
        }
    }

}
