/*
 * Shows a mute countdown on a home-screen widget and starts or cancels it on tap. Two preferences
 * drive it: PREF_NAME_MUTE_TIMER_MILLIS holds the timer length as a string of milliseconds, and
 * PREF_NAME_TIMER_MODE_START_TIME holds the start time, where any value above zero means a timer
 * runs. updateAppWidget draws the full length with an empty bar and, if a timer runs, requests
 * TimerModeWidgetService over the EventBus five seconds later. That service redraws the remaining
 * time and bar every minute on its own thread until the end time passes. A tap either posts a
 * cancel message or requests RdmuteTimerServiceV2 and the widget service, and both start requests
 * also stop RdmuteOrientationService.
 */
package com.lannotec.rdmute.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannotec.rdmute.R;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.messages.MessageEvent;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Implementation of App Widget functionality.
 */
public class TimerModeWidgetN extends AppWidgetProvider {

    /**
     * Timer length in milliseconds, shared by the provider and the service; every use reloads it
     * from the preference first, so it only caches that value.
     */
    private static long defaultValue;

    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.timer_mode_widget_n);

        // The default is the constant's own text, so a missing preference yields
        // MUTE_TIMER_MILLIS_DEFAULT; a stored value that is not a number makes Long.parseLong
        // throw NumberFormatException.
        defaultValue = Long.parseLong(Helper.getPrefString(context, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));
        views.setTextViewText(R.id.txtTimerModeChronometer, Helper.millisecondsToFormatedStringForWidget(context,defaultValue));

        views.setImageViewResource(R.id.imgTimerModeWidgetCenter, R.drawable.ic_launcher_foreground);
        views.setProgressBar(R.id.progressTimer, 100,0,false);

        Intent onClickIntent = new Intent("com.lannotec.rdmute.TIMER_MODE_WIDGET_CLICK");
        // Flags 0 here; request code 888 with this action matches the PendingIntent the service
        // builds in onCreate, so both resolve to the same click broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 888, onClickIntent, 0);
        views.setOnClickPendingIntent(R.id.timerModeWidget,pendingIntent);

        ComponentName timerModeWidget = new ComponentName(context, TimerModeWidgetN.class);
        appWidgetManager.updateAppWidget(timerModeWidget, views);

        // a timer is running: restart the widget countdown service
        if(Helper.getPrefLong(context, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L) > 0L) {

            // new Handler() uses the calling thread's looper, the main thread for these receiver
            // callbacks. Five seconds after each redraw while a timer runs, only the widget
            // countdown service is requested again, not RdmuteTimerServiceV2, so the countdown
            // resumes after a plain redraw reset the text.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<Class>listOfServicesToStart = new ArrayList<>();
                    listOfServicesToStart.add(TimerModeWidgetService.class);

                    List<Class>listOfServicesToStop = new ArrayList<>();
                    listOfServicesToStop.add(RdmuteOrientationService.class);

                    EventBus.getDefault().post(new StartFeatureMessage(context, "TIMER SERVICE", listOfServicesToStart, listOfServicesToStop));

                }
            }, 5000L);

        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context, widgetManager, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        switch (intent.getAction()) {

            case "com.lannotec.rdmute.TIMER_MODE_WIDGET_CLICK":


                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

                mFirebaseAnalytics.logEvent("TIMER_MODE_WIDGET_CLICK", null);

                // A start time above zero means a timer runs, so the tap cancels it through a
                // MessageEvent; zero or a missing value starts a new one.
                if(Helper.getPrefLong(context,Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L) > 0L) {
                    //it was on

                    EventBus.getDefault().post(new MessageEvent(Constants.MESSAGE_EVENT_TIMER_MODE_CANCEL));

                } else {

                    //timer icon click, start timer

                    List<Class>listOfServicesToStart = new ArrayList<>();
                    // The timer service and the widget countdown service are started, and
                    // RdmuteOrientationService stopped, through one StartFeatureMessage.
                    listOfServicesToStart.add(RdmuteTimerServiceV2.class);
                    listOfServicesToStart.add(TimerModeWidgetService.class);

                    List<Class>listOfServicesToStop = new ArrayList<>();
                    listOfServicesToStop.add(RdmuteOrientationService.class);

                    EventBus.getDefault().post(new StartFeatureMessage(context, "TIMER SERVICE", listOfServicesToStart, listOfServicesToStop));

                }

                break;

            case "com.lannotec.rdmute.TIMER_MODE_WIDGET_UPDATE":
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                updateAppWidget(context,widgetManager,0);
                break;

            default:
                widgetManager = AppWidgetManager.getInstance(context);
                updateAppWidget(context, widgetManager, 0);
                break;
        }

    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context, widgetManager, 0);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    public static class TimerModeWidgetService extends Service {

        private AppWidgetManager mAppWidgetManager;
        private ComponentName thisWidget;
        /**
         * One RemoteViews reused by every tick and by onDestroy; each use holds its lock, since
         * ticks run on the handler thread and onDestroy does not.
         */
        private RemoteViews mViews;
        private String TAG = "TIMER WIDGET SERVICE";
        /**
         * 60 * 1000 = 60000 ms, so after the first tick the text and bar change once a minute.
         */
        private int mInterval = 60 * 1000;

        private ServiceHandler mServiceHandler;
        private Looper mServiceLooper;
        private Context mContext;

        private final class ServiceHandler extends Handler {
            private ServiceHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Both the length and the start time are reread on each tick, so a changed
                // preference takes effect at the next tick.
                defaultValue = Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));
                long endTime = Helper.getPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L) + defaultValue;//milliseconds
                long remainingTime = endTime - System.currentTimeMillis();
                // Share of the timer left as a percentage: with a 600000 ms length and 240000 ms
                // elapsed, remainingTime is 360000 and progress is (360000 / 600000) * 100 = 60;
                // the float cast keeps the division from truncating to 0.
                int progress = (int) (((float) remainingTime / defaultValue) * 100);

                // Once now reaches endTime, or the start time is 0 so endTime lies far in the
                // past, no tick is requeued and the service stops.
                if(System.currentTimeMillis() < endTime) {

                    synchronized (mViews) {
                        mViews.setProgressBar(R.id.progressTimer, 100, progress, false);
                        mViews.setTextViewText(R.id.txtTimerModeChronometer, Helper.millisecondsToFormatedStringForWidget(mContext, remainingTime));
                        mAppWidgetManager.updateAppWidget(thisWidget, mViews);
                    }

                    // The next tick carries the same startId, so stopSelf(startId) later stops the
                    // service only if no newer start arrived since.
                    Message repeatMessage = mServiceHandler.obtainMessage();
                    repeatMessage.arg1 = msg.arg1;
                    mServiceHandler.sendMessageDelayed(repeatMessage, mInterval);
                } else {
                    stopSelf(msg.arg1);
                }

            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The first tick runs 1000 ms after each start, and a start drops the pending tick of
            // an earlier one, so one chain of ticks runs. With START_STICKY the system may
            // recreate the service with a null intent, which this method does not read.
            mServiceHandler.removeMessages(0);
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            mServiceHandler.sendMessageDelayed(msg, 1000L);
            return START_STICKY;
        }

        @Override
        public void onCreate() {

            super.onCreate();

            mContext = this;

            mAppWidgetManager = AppWidgetManager.getInstance(getBaseContext());

            defaultValue = Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));

            thisWidget = new ComponentName(mContext, TimerModeWidgetN.class);
            mViews = new RemoteViews(getPackageName(), R.layout.timer_mode_widget_n);
            // Each update replaces the widget's views, so they keep updateAppWidget's center image
            // and click.
            mViews.setImageViewResource(R.id.imgTimerModeWidgetCenter, R.drawable.ic_launcher_foreground);
            mViews.setOnClickPendingIntent(R.id.timerModeWidget, PendingIntent.getBroadcast(mContext, 888, new Intent("com.lannotec.rdmute.TIMER_MODE_WIDGET_CLICK"), 0));

            // Ticks run on this background thread, not the main thread; its looper is kept so
            // onDestroy can quit it.
            HandlerThread thread = new HandlerThread(TimerModeWidgetService.class.getName(),Thread.MAX_PRIORITY);
            thread.start();

            mServiceLooper = thread.getLooper();
            // Created after thread.start(), because getLooper waits for the started thread to set
            // up its looper.
            mServiceHandler = new ServiceHandler(mServiceLooper);

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            defaultValue = Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));

            // quitSafely still delivers a tick that is already due but drops the queued next one,
            // so the chain of ticks ends here.
            mServiceLooper.quitSafely();

            // The views are shared with a tick that may still run on the handler thread.
            synchronized (mViews) {
                // Back to the idle look updateAppWidget draws: an empty bar and the full timer
                // length.
                mViews.setProgressBar(R.id.progressTimer, 100, 0, false);
                mViews.setTextViewText(R.id.txtTimerModeChronometer, Helper.millisecondsToFormatedStringForWidget(mContext, defaultValue));
                AppWidgetManager.getInstance(mContext).updateAppWidget(thisWidget, mViews);
            }

        }

        @Override
        public @Nullable IBinder onBind(Intent intent) {
            return null;
        }
    }
}
