/*
 * Silences and later restores the ringer, recording in PREF_NAME_DEVICE_IS_MUTED whether this code
 * did the muting, so that unMutePhone only undoes its own change. mutePhone does nothing when
 * PREF_NAME_IS_MUTED_BY_HUMAN is set or when the ringer is already silent or on vibrate.
 * unMutePhone does nothing unless that recorded flag is true.
 */
package com.lannotec.rdmute.helper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class MuteHelper {

    public static void mutePhone(Context context) {

        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_IS_MUTED_BY_HUMAN, false))
            return;

        // := Mute the device
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            return; // in case of error
        }

        // Only a ringer in normal mode is changed, so a phone the user already silenced or set to
        // vibrate is not marked as muted and will not be switched back to normal later.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT &&
                audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            // 1. If we leave the system on vibrate what is the purpose of muting all ?

            if (Helper.getPrefBoolean(context, Constants.PREF_NAME_MUTE_ALL, true)) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                // Mute will also MUTE other resources (support for M+ devices)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The ring stream's mute state decides for all three streams; if it is already
                    // muted, none of them is adjusted.
                    if (!audioManager.isStreamMute(AudioManager.STREAM_RING)) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                    }
                }
            }

            // The flag is set even when PREF_NAME_MUTE_ALL is false and the ringer was left alone;
            // in that case unMutePhone later only clears the flag.
            Helper.putPrefBoolean(context, Constants.PREF_NAME_DEVICE_IS_MUTED, true);
        }
    }

    public static void unMutePhone(Context context) {

        if (!Helper.getPrefBoolean(context, Constants.PREF_NAME_DEVICE_IS_MUTED, false))
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            return;
        }

        // PREF_NAME_MUTE_ALL is read again here, so its value at unmute time decides whether the
        // ringer is restored.
        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_MUTE_ALL, true)) {

            // The ringer is restored to normal without checking its earlier mode, because
            // mutePhone only records a mute when it found the ringer in normal mode.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            // Unmute will also UNMUTE other resources (support for M+ devices)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (audioManager.isStreamMute(AudioManager.STREAM_RING)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                }
            }
        }

        Helper.putPrefBoolean(context, Constants.PREF_NAME_DEVICE_IS_MUTED, false);
    }
}
