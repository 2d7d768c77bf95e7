/*
 * Runs a timer mute on a background handler thread that blocks in a wait until the configured
 * length has passed, instead of ticking. Each start command queues one message; handling it
 * records the start time, posts the mute, waits, then posts the unmute and a StartFeatureMessage
 * naming the orientation service and this service, and stops the service. onDestroy sets a
 * volatile flag and notifies under the handler's monitor, waking a wait in progress so the thread
 * posts nothing further, then quits the looper. Starts that arrive during a wait queue behind it
 * and each runs its own full timer afterwards.
 */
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

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RdmuteTimerServiceV3 extends Service {

    private Context mContext;
    private String TAG = "TIMER SERVICE V2";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Written on the main thread in onDestroy and read on the handler thread; volatile makes the
     * write visible to the loop tests made outside the lock.
     */
    private volatile boolean isDestroyed;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mContext = this;

        HandlerThread thread = new HandlerThread("RdmuteTimerService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // Sent with no delay; the waiting happens on the handler thread, so the main thread stays
        // free.
        mServiceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().post(new SensorMessage(mContext, "TIMER UNMUTE", false));
        EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_ENDED", 0, 0, false));

        // Wakes a waiting handler thread, which then ends without posting anything more.
        synchronized (mServiceHandler) {
            isDestroyed = true;
            mServiceHandler.notifyAll();
        }
        // quitSafely does not end a wait in progress; the notify above does that.
        mServiceLooper.quitSafely();
    }

    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The deadline is computed once per message, so changing the setting during a wait
            // applies only to the next start.
            long dTime = System.currentTimeMillis() + Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));

            // Normally the wait returns at the deadline and the body runs once. An early wake-up
            // posts unmute, then loops to post mute again and waits for the remaining time; after
            // onDestroy it posts nothing.
            while (!isDestroyed && System.currentTimeMillis() < dTime) {
                // The start time is rewritten if the loop repeats after an early wake-up.
                Helper.putPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, System.currentTimeMillis());
                EventBus.getDefault().post(new SensorMessage(mContext, "TIMER MUTE", true));
                EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_STARTED", 0, 0, true));

                synchronized (this) {
                    try {
                        // At least 1 ms, as wait(0) would wait with no end.
                        if (!isDestroyed) {
                            // wait releases the handler's monitor while sleeping, which lets
                            // onDestroy enter its synchronized block and notify.
                            wait(Math.max(1, dTime - System.currentTimeMillis()));
                        }
                    } catch (Exception e) {
                        // an interrupted or invalid wait just ends the waiting early
                    }
                }
                // Checked after leaving the lock so a wake-up from onDestroy skips the unmute and
                // feature messages below; onDestroy has already posted its own unmute.
                if (isDestroyed) {
                    break;
                }

                EventBus.getDefault().post(new SensorMessage(mContext, "TIMER UNMUTE", false));
                EventBus.getDefault().post(new TimerMuteMessage("TIMER_MUTE_ENDED", 0, 0, false));

                List<Class> lstSensor = new ArrayList<>();
                lstSensor.add(RdmuteOrientationService.class);
                List<Class> lstTimer = new ArrayList<>();
                lstTimer.add(RdmuteTimerServiceV3.class);
                EventBus.getDefault().post(new StartFeatureMessage(mContext, "TIMER SERVICE", lstSensor, lstTimer));
            }

            // Stops the service only if this is the latest start id, so a queued later start keeps
            // it running.
            stopSelf(msg.arg1);
        }
    }
}
