/*
 * Static entry points that turn the app's muting features on and off. They write the enabled and
 * running flags to preferences and start or stop the related services. Most services are
 * controlled indirectly, by posting a StartFeatureMessage to the default EventBus with either a
 * start list or a stop list and the other left null. Only RdmuteMuteService is started directly.
 * Enabling reads the only-for-calls, calendar and do-not-disturb preferences to decide what to
 * turn on, and disabling resets those mode preferences to false.
 */
package com.lannotec.rdmute.helper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.services.RdMuteCalendarModeService;
import com.lannotec.rdmute.services.RdmuteMuteService;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.lannotec.rdmute.services.RdmuteTimerService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RdmuteHelper {

    public static void enableRdMute(Context context) {
        Helper.putPrefBoolean(context, Constants.PREF_NAME_RD_MUTE_IS_ENABLED, true);
        startRdMuteService(context);
        // The orientation service runs only when muting is not limited to calls.
        if (!Helper.getPrefBoolean(context, Constants.PREF_NAME_ONLY_FOR_CALLS, false)) {
            List<Class> startOnlyList = new ArrayList<>();
            startOnlyList.add(RdmuteOrientationService.class);
            EventBus.getDefault().post(new StartFeatureMessage(context, "RDMUTE HELPER", startOnlyList, null));
        }
        // Calendar mode needs both the READ_CALENDAR permission and the preference. Without the
        // permission the preference is silently ignored. On API 23 and above it uses mute entries
        // plus a scheduled job, and below that it uses the calendar service.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED && Helper.getPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Util.addCalendarModeMutes(context);
                Util.scheduleCalendarModeJob(context);
            } else {
                List<Class> startOnlyList = new ArrayList<>();
                startOnlyList.add(RdMuteCalendarModeService.class);
                EventBus.getDefault().post(new StartFeatureMessage(context, "RDMUTE HELPER", startOnlyList, null));
            }
        }
        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false)) {
            Util.addDoNotDisturbMutes(context);
            Util.scheduleDndModeJob(context);
        }
    }

    public static void disableRdMute(Context context) {
        Helper.putPrefBoolean(context, Constants.PREF_NAME_RD_MUTE_IS_ENABLED, false);
        stopRdMuteService(context);
        if (!Helper.getPrefBoolean(context, Constants.PREF_NAME_ONLY_FOR_CALLS, false)) {
            List<Class> stopOnlyList = new ArrayList<>();
            stopOnlyList.add(RdmuteOrientationService.class);
            EventBus.getDefault().post(new StartFeatureMessage(context, "RDMUTE HELPER", null, stopOnlyList));
        }
        // The calendar preference is reset to false here, so a later enableRdMute will not bring
        // calendar mode back until the user turns it on again. The Jedi and do-not-disturb flags
        // below are reset the same way.
        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {
            Helper.putPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Util.removeCalendarModeJob(context);
            } else {
                List<Class> stopOnlyList = new ArrayList<>();
                stopOnlyList.add(RdMuteCalendarModeService.class);
                EventBus.getDefault().post(new StartFeatureMessage(context, "RDMUTE HELPER", null, stopOnlyList));
            }
        }
        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_JEDI_MODE_ENABLED, false)) {
            Helper.putPrefBoolean(context, Constants.PREF_NAME_JEDI_MODE_ENABLED, false);
        }
        if (Helper.getPrefBoolean(context, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false)) {
            Helper.putPrefBoolean(context, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false);

            Util.removeDoNotDisturbMutes(context);
            Util.removeDndModeJob(context);
        }
    }

    /**
     * The running preference is written before the check. The service is started only when
     * ActivityManager does not list RdmuteMuteService, so repeated enables do not issue a second
     * startService.
     */
    private static void startRdMuteService(Context context) {
        Helper.putPrefBoolean(context, Constants.PREF_NAME_RD_MUTE_IS_RUNNING, true);
        if (!isRdMuteRunning(context)) {
            context.startService(new Intent(context, RdmuteMuteService.class));
        }
    }

    /**
     * A single stop message covers all four services, so the orientation and calendar stop
     * messages that disableRdMute posts afterwards repeat part of this one.
     */
    private static void stopRdMuteService(Context context) {
        Helper.putPrefBoolean(context, Constants.PREF_NAME_RD_MUTE_IS_RUNNING, false);
        List<Class> stopOnlyList = new ArrayList<>();

        stopOnlyList.add(RdMuteCalendarModeService.class);
        stopOnlyList.add(RdmuteTimerService.class);
        stopOnlyList.add(RdmuteOrientationService.class);
        stopOnlyList.add(RdmuteMuteService.class);
        EventBus.getDefault().post(new StartFeatureMessage(context, "RDMUTE HELPER", null, stopOnlyList));
    }

    /**
     * Compares the fully qualified class name against each running service that ActivityManager
     * reports, with Integer.MAX_VALUE meaning no limit on the list. It returns false when nothing
     * matches.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRdMuteRunning(Context context) {
        return isServiceRunning(RdmuteMuteService.class, context);
    }

    /**
     * Reflects only the stored preference, not whether the service is actually alive;
     * isRdMuteRunning checks that.
     */
    public static boolean isRdMuteEnabled(Context context) {
        return Helper.getPrefBoolean(context, Constants.PREF_NAME_RD_MUTE_IS_ENABLED, false);
    }
}
