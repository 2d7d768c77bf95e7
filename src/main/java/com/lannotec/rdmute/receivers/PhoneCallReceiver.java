package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lannotec.rdmute.helper.PhoneStateHelper;
import com.lannotec.rdmute.helper.RdmuteHelper;

public class PhoneCallReceiver extends BroadcastReceiver {

    private static final String TAG = "RDMUTE CALL RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing while rdmute is disabled.
        if(!RdmuteHelper.isRdMuteEnabled(context)) {
            return;
        }
        // Enabling is reapplied on every broadcast before the call-state listener is attached.
        RdmuteHelper.enableRdMute(context);

        // Create a telephony listener for call state changes.
        try{
            // Any failure getting the telephony service or registering the listener is swallowed,
            // so the broadcast still completes.
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateHelper mPhoneState = new PhoneStateHelper(context);
            telManager.listen(mPhoneState, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Exception e){
            // ignored
        }
    }
}
