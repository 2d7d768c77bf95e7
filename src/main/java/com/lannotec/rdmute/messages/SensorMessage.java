/*
 * Immutable event that the receivers below post on EventBus, with message set to a mute provider
 * constant and isPhoneDown true to start that provider's mute or false to end it.
 */
package com.lannotec.rdmute.messages;

import android.content.Context;

public class SensorMessage {

    public final String message;
    public final boolean isPhoneDown;
    public final Context context;

    public SensorMessage(Context context, String message, boolean isPhoneDown) {
        this.context = context;
        this.message = message;
        this.isPhoneDown = isPhoneDown;
    }

}
