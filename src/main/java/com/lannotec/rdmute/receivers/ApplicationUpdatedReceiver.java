/*
 * Clears the saved timer mode start time and the saved mute provider when its broadcast arrives.
 * It then applies RdMute's enabled or disabled state again, based on the stored setting that
 * RdmuteHelper reads.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.RdmuteHelper;

public class ApplicationUpdatedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast with no action returns at once, so neither preference is reset and the
        // enabled state is not applied again.
        String mAction = intent.getAction();
        if(mAction == null) {
            return;
        }

        /* Reset Timer Mode */
        Helper.putPrefLong(context, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0);

        /* Reset Mute Provider */
        Helper.putPrefString(context, Constants.PREF_NAME_MUTE_PROVIDER, "");

        /* Update Intents and Services */
        if(RdmuteHelper.isRdMuteEnabled(context)){
            RdmuteHelper.enableRdMute(context);
        }else{
            RdmuteHelper.disableRdMute(context);
        }

    }
}
