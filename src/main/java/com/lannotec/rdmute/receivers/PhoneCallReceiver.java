/*
 * While RdMute is enabled, each call broadcast enables it again through RdmuteHelper. On the first
 * such broadcast in the process, it also registers a PhoneStateHelper with TelephonyManager to
 * listen for call state changes. The static field keeps that listener, so later broadcasts skip
 * registration and the listener goes on receiving call states.
 */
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
    // One listener for the process; it keeps receiving every later call state.
    private static PhoneStateHelper mPhoneState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!RdmuteHelper.isRdMuteEnabled(context)) {
            return;
        }
        RdmuteHelper.enableRdMute(context);

        // Create a telephony listener for call state changes.
        try{
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mPhoneState == null) {
                // The application context is used because the listener is kept in a static field
                // and outlives this onReceive call.
                PhoneStateHelper phoneState = new PhoneStateHelper(context.getApplicationContext());
                telManager.listen(phoneState, PhoneStateListener.LISTEN_CALL_STATE);
                // The field is set only after listen returns, so if getting the service or listen
                // throws, the field stays null and the next broadcast tries again.
                mPhoneState = phoneState;
            }
        }catch (Exception e){
            // ignored
        }
    }
}
