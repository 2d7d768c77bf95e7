/*
 * Immutable event that bundles the context it came from, a text label, a phone number and a flag
 * for whether the phone is ringing.
 */
package com.lannotec.rdmute.messages;

import android.content.Context;

public class PhoneRingingMessage {

    public final String message;
    public final Context context;
    public final String phoneNumber;
    public final boolean isPhoneRinging;

    public PhoneRingingMessage(Context context, String message, String phoneNumber, boolean isPhoneRinging) {
        this.context = context;
        this.message = message;
        this.phoneNumber = phoneNumber;
        this.isPhoneRinging = isPhoneRinging;
    }

}
