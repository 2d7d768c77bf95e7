package com.lannotec.rdmute.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.Util;

/**
 * Refreshes calendar mutes on a background thread, once an hour, for as long as calendar mode is
 * enabled.
 */
public class RdMuteCalendarModeService extends Service {

    //region VARIABLES
    private static final String TAG = "CALENDAR MODE SERVICE";

    private Looper mServiceLooper;
    private Context mContext;
    private ServiceHandler mServiceHandler;
    //endregion

    //region OVERRIDE METHODS
    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(RdMuteCalendarModeService.class.getName(),
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mContext = this;
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The startId is carried in arg1 and passed on to each rescheduled message. The pending
        // hourly message of an earlier start is dropped, so one refresh chain runs.
        mServiceHandler.removeMessages(0);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        // quitSafely discards the pending hourly message, which ends the refresh loop.
        mServiceLooper.quitSafely();
    }
    //endregion

    //region HANDLERS
    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Refresh calendar mutes every hour while calendar mode is enabled
            if (Helper.getPrefBoolean(mContext, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {
                Util.addCalendarModeMutes(getApplicationContext());
                // Nothing is queued once the preference is off, so the loop stays stopped until
                // the next start command.
                Message callMsg = mServiceHandler.obtainMessage();
                callMsg.arg1 = msg.arg1;
                mServiceHandler.sendMessageDelayed(callMsg, DateUtils.HOUR_IN_MILLIS);
            }
        }
    }
    //endregion
}
