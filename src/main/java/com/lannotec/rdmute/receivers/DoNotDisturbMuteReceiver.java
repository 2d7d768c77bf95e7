/*
 * Sorts do-not-disturb broadcasts into three cases by action. DND_UPDATE rebuilds the DND mutes
 * through Util. TOGGLE_DND_MUTE posts a DND SensorMessage with true and shows the DND
 * notification. Any other action posts false and cancels that notification.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.NotificationHelper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.SensorMessage;

import org.greenrobot.eventbus.EventBus;

public class DoNotDisturbMuteReceiver extends BroadcastReceiver {

    private static final String TAG = "DO NOT DISTURB MODE RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {

        // DND_UPDATE only rebuilds the mutes: it posts no SensorMessage and leaves the
        // notification as it is.
        if(intent.getAction().equals("com.lannotec.rdmute.DND_UPDATE")) {
           Util.addDoNotDisturbMutes(context);
        }else{
            if(intent.getAction().equals("com.lannotec.rdmute.TOGGLE_DND_MUTE")) {
                EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_DO_NOT_DISTURB_MODE, true));
                new NotificationHelper(context).buildDoNotDisturbModeNotification();
            }else{
                // This is the fallback, so any action not matched above ends the DND mute.
                EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_DO_NOT_DISTURB_MODE, false));
                new NotificationHelper(context).cancelDoNotDisturbModeNotification();
            }
        }
    }

}
