/*
 * Acts as the central mute coordinator: a sticky service that receives every EventBus post and
 * handles four message types. A timer-cancel event cancels the timer alarm and posts follow-up
 * messages. Sensor messages mute or unmute the phone and record which provider did the mute.
 * Feature messages start and stop other services. Ringing messages start the orientation, Jedi and
 * flash services for a call and stop them when ringing ends. For numbers on the exception list, a
 * delayed check unmutes a muted phone and plays a separate ringtone, and the phone is muted again
 * after the call.
 */
package com.lannotec.rdmute.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.ExceptionListContract;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.MuteHelper;
import com.lannotec.rdmute.messages.MessageEvent;
import com.lannotec.rdmute.messages.PhoneRingingMessage;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;
import com.lannotec.rdmute.widgets.TimerModeWidgetN;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RdmuteMuteService extends Service {

    //region VARIABLES
    private static final String TAG = "RDMUTE MAIN SERVICE";

    private Context mContext;
    /**
     * Set on each ringing message, but only for premium users; for others it keeps its last value.
     */
    private boolean isException = false;
    /**
     * Set when checkException unmutes the phone; the same fact is also stored in a preference, and
     * either one triggers the re-mute when ringing ends.
     */
    private boolean isUnmutedByLogic;

    private MediaPlayer mMediaPlayer;
    private FlashLightService mFlashlightHelper;

    /**
     * Built on the thread that creates the service, the main thread, so checkException runs there
     * even though onMessage runs in the background.
     */
    private Handler exceptionCheckHandler = new Handler();
    //endregion

    //region OVERRIDE METHODS
    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        isUnmutedByLogic = false;
        // Registering here is what lets onMessage receive posts; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * BACKGROUND mode runs this off the main thread, on the posting thread if that is already a
     * background one. Because the parameter is Object, every posted event arrives here, and each
     * is sorted by its exact class, so subclasses do not match.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessage(Object object) {

        if (Objects.equals(object.getClass(), MessageEvent.class)) {
            MessageEvent event = (MessageEvent) object;
            // Only the timer-cancel text is acted on; any other MessageEvent is ignored.
            if (event.message.equals(Constants.MESSAGE_EVENT_TIMER_MODE_CANCEL)) {
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                Intent broadcastIntent = new Intent("com.lannotec.rdmute.TOGGLE_UNMUTE");
                // The timer service's request code and the same action match the existing
                // PendingIntent, which is what the alarm cancel needs.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                        RdmuteTimerServiceV2.REQUEST_CODE, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Cancelling both the PendingIntent and the alarm keeps the timer's unmute
                // broadcast from firing later.
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);
                Helper.putPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L);

                // This unmute only takes effect if the timer provider did the mute or no provider
                // is recorded.
                EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_TIMER_MODE, false));
                EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_ENDED", 0L, 0L, false));

                List<Class<?>> services = new ArrayList<>();
                services.add(RdmuteOrientationService.class);
                List<Class<?>> stopServices = new ArrayList<>();
                stopServices.add(RdmuteTimerServiceV2.class);
                stopServices.add(TimerModeWidgetN.TimerModeWidgetService.class);
                // This message comes back through onMessage, which stops the timer services and
                // starts orientation unless only-for-calls is set.
                EventBus.getDefault().post(new StartFeatureMessage(mContext, "TIMER SERVICE", services, stopServices));
            }
        }
        if (Objects.equals(object.getClass(), SensorMessage.class)) {
            SensorMessage message = (SensorMessage) object;
            if (message.isPhoneDown) {
                MuteHelper.mutePhone(message.context);
                // The muting provider's name is stored so that only the same provider can unmute
                // later.
                Helper.putPrefString(mContext, Constants.PREF_NAME_MUTE_PROVIDER, message.message);

                Bundle params = new Bundle();
                params.putString("value", message.message);
                FirebaseAnalytics.getInstance(mContext).logEvent("MUTE_PHONE", params);
                // Each mute is logged twice: once with the provider as a parameter and once under
                // a provider-specific event name.
                FirebaseAnalytics.getInstance(mContext).logEvent("MUTE_PHONE_" + message.message, null);
            } else {
                // Only the provider that muted the phone may unmute it
                if (message.message.equals(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_PROVIDER, "")) ||
                        Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_PROVIDER, "").equals("")) {
                    // Example: after timer mode muted the phone, a Jedi-mode unmute is ignored,
                    // while a timer-mode one unmutes and clears the stored name.
                    MuteHelper.unMutePhone(message.context);
                    Helper.putPrefString(mContext, Constants.PREF_NAME_MUTE_PROVIDER, "");

                    Bundle params = new Bundle();
                    params.putString("value", message.message);
                    FirebaseAnalytics.getInstance(mContext).logEvent("UNMUTE_PHONE", params);
                    FirebaseAnalytics.getInstance(mContext).logEvent("UNMUTE_PHONE_" + message.message, null);
                }
            }
        }
        if (Objects.equals(object.getClass(), StartFeatureMessage.class)) {
            StartFeatureMessage message = (StartFeatureMessage) object;
            if (message.toBeStoppedServices != null) {
                // Stop requests are handled before start requests.
                for (Class<?> d : message.toBeStoppedServices) {
                    stopFeatureService(this, d);
                }
            }

            if (message.toBeStartedServices != null) {
                for (Class<?> c : message.toBeStartedServices) {
                    if (Objects.equals(c, RdmuteOrientationService.class)) {
                        // Orientation starts here only outside only-for-calls mode; since the
                        // setting defaults to true, it is skipped if the setting was never saved.
                        if (!Helper.getPrefBoolean(mContext, Constants.PREF_NAME_ONLY_FOR_CALLS, true)) {
                            startFeatureService(this, c);
                        }
                    } else {
                        startFeatureService(this, c);
                    }
                }
            }
        }
        if (Objects.equals(object.getClass(), PhoneRingingMessage.class)) {
            PhoneRingingMessage message = (PhoneRingingMessage) object;
            if (Helper.isPremiumUser(mContext))
                isException = ExceptionListContract.isRegisteredPhone(mContext, message.phoneNumber);
            if (message.isPhoneRinging) {
                // Orientation is started unless both the timer and the calendar services are
                // already running.
                if (!isServiceRunning(RdmuteTimerServiceV2.class, mContext) ||
                        !isServiceRunning(RdMuteCalendarModeService.class, mContext)) {
                    startFeatureService(mContext, RdmuteOrientationService.class);
                    // Jedi mode is not started for exception callers, so a gesture cannot mute
                    // their call.
                    if (!isException) {
                        if (Helper.getPrefBoolean(mContext, Constants.PREF_NAME_JEDI_MODE_ENABLED, false)) {
                            startFeatureService(mContext, RdMuteJediModeService.class);
                        }
                    }
                }
                if (isException) {
                    // After 3000 ms the runnable checks whether the phone is still muted; the
                    // check is removed if ringing stops first.
                    exceptionCheckHandler.postDelayed(checkException, DateUtils.SECOND_IN_MILLIS * 3);
                }
                if (FlashLightService.isFlashLedEnabled(mContext)) {
                    // Flash blinking starts for every ringing call when it is enabled, exception
                    // callers included.
                    startFeatureService(mContext, FlashLightService.class);
                }
            } else {
                // Removing the pending check keeps it from unmuting after ringing has stopped.
                exceptionCheckHandler.removeCallbacks(checkException);
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                if (isException) {
                    if (isUnmutedByLogic || Helper.getPrefBoolean(mContext, Constants.PREF_NAME_DEVICE_IS_UNMUTED_BY_LOGIC, false)) {
                        isUnmutedByLogic = false;
                        Helper.putPrefBoolean(mContext, Constants.PREF_NAME_DEVICE_IS_UNMUTED_BY_LOGIC, false);
                        // The phone is muted again only if this service unmuted it for the
                        // exception call, which restores the state from before the call.
                        MuteHelper.mutePhone(mContext);
                    }
                }
                // In only-for-calls mode the orientation service runs only during calls, so it
                // is stopped when ringing ends, for exception calls too.
                if (Helper.getPrefBoolean(mContext, Constants.PREF_NAME_ONLY_FOR_CALLS, true)) {
                    stopFeatureService(mContext, RdmuteOrientationService.class);
                }
                // Flash and Jedi services are stopped in every mode; stopFeatureService does
                // nothing for a service that is not running.
                stopFeatureService(mContext, FlashLightService.class);

                stopFeatureService(mContext, RdMuteJediModeService.class);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Helper.getPrefBoolean(mContext, Constants.PREF_NAME_ONLY_FOR_CALLS, true)) {
            // The running flag is only set outside only-for-calls mode; onDestroy clears it.
            Helper.putPrefBoolean(this, Constants.PREF_NAME_RD_MUTE_IS_RUNNING, true);

            /* Start RdmuteOrientationService */
            Intent serviceIntent = new Intent(this, RdmuteOrientationService.class);
            // No running check is made here; starting an orientation service that is already
            // running just delivers another onStartCommand to it.
            startService(serviceIntent);
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Intent restartServiceIntent = new Intent("com.lannotec.rdmute.RESTART_SERVICE");
        // Unlike onDestroy, this sends a system-wide broadcast rather than a local one.
        sendBroadcast(restartServiceIntent);
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregistering first keeps events from reaching a service that is shutting down.
        EventBus.getDefault().unregister(this);
        Helper.putPrefBoolean(mContext, Constants.PREF_NAME_RD_MUTE_IS_RUNNING, false);
        Intent restartServiceIntent = new Intent("com.lannotec.rdmute.RESTART_SERVICE");
        // This restart action reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(restartServiceIntent);
    }
    //endregion

    //region HANDLERS
    /* If phone is still muted when a call from an exception list number comes in, unmute it and play the exception ringtone */
    Runnable checkException = new Runnable() {
        @Override
        public void run() {
            // Both conditions are checked again because the mute state or the exception flag may
            // have changed in the 3 s since the post.
            if (Helper.getPrefBoolean(mContext, Constants.PREF_NAME_DEVICE_IS_MUTED, false) && isException) {
                MuteHelper.unMutePhone(mContext);
                isUnmutedByLogic = true;
                Helper.putPrefBoolean(mContext, Constants.PREF_NAME_DEVICE_IS_UNMUTED_BY_LOGIC, true);

                // Plays the stored exception ringtone, or the system default ringtone URI when
                // none is saved.
                mMediaPlayer = MediaPlayer.create(mContext,
                        Uri.parse(Helper.getPrefString(mContext, Constants.PREF_NAME_EXCEPTION_RINGTONE, String.valueOf(Settings.System.DEFAULT_RINGTONE_URI)))
                );
                // create returns null when the media cannot be prepared, and in that case nothing
                // is played.
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                }
            }
        }
    };
    //endregion

    //region METHODS
    /**
     * Check if service is running to avoid multiple launches of same instance of service {@link Service}
     * @param serviceClass : {@link Class} type of the service to check if it is already running or not
     * @param context : {@link Context} to get system services
     * @return {@link Boolean} true if service is already running, else false
     */
    private static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is made on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If {@link Service} is not already running starts a new service
     * @param context : {@link Context} to get system services
     * @param serviceClass : {@link Class} type of the service to be started
     */
    private static void startFeatureService(Context context, Class<?> serviceClass) {
        // Skipping a service that is already running avoids a second onStartCommand, which for
        // FlashLightService would queue a second blink chain.
        if (isServiceRunning(serviceClass, context)) {
            return;
        }
        Intent intent = new Intent(context, serviceClass);
        context.startService(intent);
    }

    /**
     * If {@link Service} is running, stops it
     * @param context : {@link Context} to get system services
     * @param serviceClass : {@link Class} type of the service to be stopped
     */
    public static void stopFeatureService(Context context, Class<?> serviceClass) {
        // Checking first means no stop request is sent for a service that is not running.
        if (isServiceRunning(serviceClass, context)) {
            Intent intent = new Intent(context, serviceClass);
            context.stopService(intent);
        }
    }
    //endregion
}
