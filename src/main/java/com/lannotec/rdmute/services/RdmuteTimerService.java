/*
 * Mutes for a length read from preferences and counts it down on a background handler thread,
 * posting a progress message each second and an unmute when time runs out. onCreate posts the mute
 * and builds the thread, and each start command queues a tick. Each tick adds 1000 ms to the
 * shared counter and queues the next one until the counter passes the length, then stops the
 * service. On destroy it posts unmute again and, if the counter had not passed the length, posts a
 * StartFeatureMessage naming the orientation service and this service.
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

public class RdmuteTimerService extends Service {

    private Context mContext;
    private String TAG = "TIMER SERVICE";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * Milliseconds counted so far; written on the handler thread and read again in onDestroy.
     */
    private int msCounter;
    private Boolean isActive;
    /**
     * Length in ms, parsed from a preference stored as a string; a non-numeric value makes
     * onCreate throw NumberFormatException.
     */
    private long defTimerValue;

    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Counts the tick before comparing, so with a 3000 ms length the ticks see 1000, 2000
            // and 3000 (time left 2000, 1000, 0, all active) and the fourth sees 4000, ending with
            // -1000 left.
            msCounter = msCounter + 1000;
            long timeLeftInMilliseconds = defTimerValue - msCounter;
            String millisUntilFinishedFormated = Helper.millisecondsToFormatedString(mContext, timeLeftInMilliseconds);

            if (defTimerValue >= msCounter) {
                isActive = true;

                EventBus.getDefault().post(new TimerMuteMessage(millisUntilFinishedFormated, defTimerValue, msCounter, isActive));

                // tick again in one second
                Message nMsg = mServiceHandler.obtainMessage();
                // Carries the start id forward so the final stopSelf uses the id of the start that
                // began this chain.
                nMsg.arg1 = msg.arg1;
                mServiceHandler.sendMessageDelayed(nMsg, 1000);

            } else {
                isActive = false;

                EventBus.getDefault().post(new SensorMessage(mContext, "TIMER UNMUTE", false));
                EventBus.getDefault().post(new TimerMuteMessage(millisUntilFinishedFormated, defTimerValue, msCounter, isActive));

                // stopSelf with an id stops the service only if no newer start command has arrived
                // since that id.
                stopSelf(msg.arg1);

            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mContext = this;
        msCounter = 0;
        defTimerValue = Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));

        // Posted once per service instance, before any tick runs.
        EventBus.getDefault().post(new SensorMessage(mContext, "TIMER MUTE", true));

        HandlerThread thread = new HandlerThread("RdmuteTimerService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the countdown runs replaces its pending tick, a second later, so one
        // chain counts down and it carries the newest startId.
        boolean isCounting = mServiceHandler.hasMessages(0);
        // obtainMessage() leaves what at 0, so the ticks are the only messages matched here.
        mServiceHandler.removeMessages(0);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessageDelayed(msg, isCounting ? 1000 : 0);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().post(new SensorMessage(mContext, "TIMER UNMUTE", false));

        // quitSafely still delivers messages already due but drops delayed ones, so a pending tick
        // never runs after destroy.
        mServiceLooper.quitSafely();

        // True only when the service stops before a tick has pushed the counter past the length,
        // meaning it was stopped early rather than finishing.
        if (defTimerValue >= msCounter) {
            List<Class> lstSensor = new ArrayList<>();
            lstSensor.add(RdmuteOrientationService.class);
            List<Class> lstTimer = new ArrayList<>();
            lstTimer.add(RdmuteTimerService.class);
            EventBus.getDefault().post(new StartFeatureMessage(mContext, "TIMER SERVICE", lstSensor, lstTimer));
        }

    }
}
