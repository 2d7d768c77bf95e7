/*
 * Runs as a scheduled job: while calendar mode is on, it adds the calendar-based mutes and
 * schedules its own next run, so the job repeats until the setting is turned off.
 */
package com.lannotec.rdmute.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.Util;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RdMuteCalendarModeJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        if (!Helper.getPrefBoolean(getApplicationContext(), Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {
            stopSelf();
        } else {
            Util.addCalendarModeMutes(getApplicationContext());
            Util.scheduleCalendarModeJob(getApplicationContext());
        }
        // The work is done by now, so no work is left running and the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the scheduler to retry the job if it is stopped early.
        return true;
    }
}
