/*
 * Runs as a scheduled job: while do-not-disturb mode is on, it adds those mutes and schedules its
 * own next run. Once the setting is off, it removes the mutes and schedules nothing more, which
 * ends the chain.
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
public class RdMuteDndModeJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {

        if (!Helper.getPrefBoolean(getApplicationContext(), Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false)) {
            Util.removeDoNotDisturbMutes(getApplicationContext());
            stopSelf();
        } else {
            Util.addDoNotDisturbMutes(getApplicationContext());
            Util.scheduleDndModeJob(getApplicationContext());
        }

        // The work is done by now, so no work is left running and the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}
