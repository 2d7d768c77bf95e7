/*
 * Each time its broadcast arrives, stores true in the muted-by-human preference if the ringer mode
 * is silent or vibrate, and false for any other mode.
 */
package com.lannotec.rdmute.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;

public class VolumeKeyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is unavailable, no value is written and the earlier stored flag
        // stays as it was.
        if(audioManager != null){
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                Helper.putPrefBoolean(context, Constants.PREF_NAME_IS_MUTED_BY_HUMAN, true);
            }else{
                Helper.putPrefBoolean(context, Constants.PREF_NAME_IS_MUTED_BY_HUMAN, false);
            }
        }

    }
}
