/*
 * Turns telephony call-state changes into PhoneRingingMessage events on the default EventBus.
 * After a call ends while the device is muted and SMS replies are on, it texts the caller back if
 * the call was missed. Ringing posts the message with the flag true, and every other state posts
 * it with false and may register a call-log ContentObserver. That observer waits for the next
 * call-log change, clears the pending flag, checks Util.isMissedCall, sends the stored SMS text
 * and then unregisters itself. The flag and the observer are static, so every instance shares
 * them.
 */
package com.lannotec.rdmute.helper;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lannotec.rdmute.messages.PhoneRingingMessage;

import org.greenrobot.eventbus.EventBus;

public class PhoneStateHelper extends PhoneStateListener {

    private static String TAG = "RDMUTE STATE LISTENER";
    private Handler handler = new Handler();
    private Context context;
    /**
     * Set by any non-ringing state while both the mute and SMS preferences are true, and cleared
     * only inside the observer. It therefore carries over from OFFHOOK to the later IDLE callback.
     */
    private static boolean isShouldSendSMS;
    private static ContentObserver mContentObserver;
    private static int idleCount;
    public PhoneStateHelper(Context context) {
        this.context=context;
    }
    @Override
    public void onCallStateChanged(int state,String incomingNumber){
        switch(state){
            // Although it is listed first, default still catches every state except RINGING (for
            // example OFFHOOK and IDLE), because case order does not affect matching.
            default:
                if (Helper.getPrefBoolean(context, Constants.PREF_NAME_DEVICE_IS_MUTED, false) &&
                        Helper.getPrefBoolean(context, Constants.PREF_NAME_IS_SEND_SMS, false)) {
                    isShouldSendSMS = true;
                }
                EventBus.getDefault().post(new PhoneRingingMessage(context, TAG, incomingNumber, false));
                // This runs only once the call has ended.
                if (state == TelephonyManager.CALL_STATE_IDLE && isShouldSendSMS) {
                    final Uri uri = CallLog.Calls.CONTENT_URI;
                    if (mContentObserver != null) {
                        // The previous observer is bound to the previous caller's number
                        context.getContentResolver().unregisterContentObserver(mContentObserver);
                    }
                    // The observer captures this callback's incomingNumber and runs on handler,
                    // which is tied to the looper of the thread that built this listener.
                    mContentObserver = new ContentObserver(handler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            super.onChange(selfChange);
                            isShouldSendSMS = false;
                            if (Util.isMissedCall(context, incomingNumber)) {
                                Util.sendSMS(context, incomingNumber, Helper.getPrefString(context, Constants.PREF_NAME_SMS_TEXT, ""));
                            }
                            context.getContentResolver().unregisterContentObserver(this);
                        }
                    };
                    // With notifyForDescendants true, a change to any individual call-log row URI
                    // also triggers onChange.
                    context.getContentResolver().registerContentObserver(uri, true, mContentObserver);

                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                EventBus.getDefault().post(new PhoneRingingMessage(context, TAG, incomingNumber, true));
                break;
        }
    }
}
