/*
 * Shows calendar mode as a home-screen widget and turns the mode on or off when it is tapped. The
 * on/off state lives only in the preference PREF_NAME_CALENDAR_MODE_ENABLED. updateAppWidget reads
 * it to draw either a colored icon with a full progress bar or a gray icon with an empty one. The
 * tap broadcast reaching onReceive flips the flag, redraws, then starts or stops the background
 * work: calendar mutes plus a scheduled job from Android M on, or RdMuteCalendarModeService below
 * M, through a StartFeatureMessage on the default EventBus. Any other broadcast, onUpdate and
 * onEnabled only redraw from the stored flag.
 */
package com.lannotec.rdmute.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannotec.rdmute.R;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.services.RdMuteCalendarModeService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Implementation of App Widget functionality.
 */
public class CalendarModeWidgetN extends AppWidgetProvider {

    /**
     * Draws the current state and pushes it to every instance of this provider at once, because
     * the update targets the provider's ComponentName rather than one widget id.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_mode_widget_n);
        views.setImageViewResource(R.id.imgCalendarModeWidgetCenter, R.drawable.ic_launcher_foreground);

        // A missing preference counts as off, so a fresh install draws the gray icon and an empty
        // bar.
        if(Helper.getPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {
            views.setImageViewResource(R.id.imgCalendarMode, R.drawable.ic_calendar_mode_108);
            // Progress 100 of max 100 fills the bar; the off branch uses 0, and neither is
            // indeterminate.
            views.setProgressBar(R.id.progressCalendarMode, 100,100,false);
        } else {
            views.setImageViewResource(R.id.imgCalendarMode, R.drawable.ic_calendar_mode_gray_108);
            views.setProgressBar(R.id.progressCalendarMode, 100,0,false);
        }

        Intent onClickIntent = new Intent("com.lannotec.rdmute.CALENDAR_MODE_WIDGET_CLICK");
        // The tap comes back to this provider as a broadcast with this action, which onReceive
        // matches, so the two strings must stay equal. Request code 1777 with FLAG_UPDATE_CURRENT
        // makes every rebuild reuse the same PendingIntent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1777, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.calendarModeWidget,pendingIntent);

        ComponentName calendarModeWidget = new ComponentName(context, CalendarModeWidgetN.class);
        appWidgetManager.updateAppWidget(calendarModeWidget, views);
    }

    /**
     * The ids given by the system are not needed, since updateAppWidget redraws every instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context, widgetManager, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the click action changes state; this provider's update action and every other
        // action, such as the system's widget update broadcast, only redraw from the stored flag.
        switch (intent.getAction()) {

            case "com.lannotec.rdmute.CALENDAR_MODE_WIDGET_CLICK":

                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

                // Logged before the state check, so every tap is counted whether it turns the mode
                // on or off.
                mFirebaseAnalytics.logEvent("CALENDAR_MODE_WIDGET_CLICK", null);

                // The flag is read before it is written back, so each tap toggles it; with no
                // stored value the first tap turns the mode on.
                if(Helper.getPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {

                    //it was on
                    ComponentName calendarModeWidget = new ComponentName(context, CalendarModeWidgetN.class);

                    // Clearing the flag first keeps any later updateAppWidget call in step with
                    // the gray look drawn below.
                    Helper.putPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false);

                    // These lines repeat the off look, the center image and the click from
                    // updateAppWidget. Change both places together.
                    RemoteViews thisViews = new RemoteViews(context.getPackageName(), R.layout.calendar_mode_widget_n);
                    thisViews.setImageViewResource(R.id.imgCalendarMode, R.drawable.ic_calendar_mode_gray_108);
                    thisViews.setProgressBar(R.id.progressCalendarMode, 100,0,false);
                    thisViews.setImageViewResource(R.id.imgCalendarModeWidgetCenter, R.drawable.ic_launcher_foreground);
                    thisViews.setOnClickPendingIntent(R.id.calendarModeWidget, PendingIntent.getBroadcast(context, 1777, new Intent("com.lannotec.rdmute.CALENDAR_MODE_WIDGET_CLICK"), PendingIntent.FLAG_UPDATE_CURRENT));
                    AppWidgetManager.getInstance(context).updateAppWidget(calendarModeWidget, thisViews);


                    // Turning off undoes what the enable path starts on the same API level: the
                    // scheduled job from M on, the service below M.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.removeCalendarModeJob(context);
                    } else {

                        //SET CALENDAR MODE SERVICE NOT RUNNING
                    Helper.putPrefBoolean(context, Constants.PREF_NAME_RD_MUTE_IS_RUNNING, false);

                    // Only the stop list is filled; the start list goes as null in the message
                    // below.
                    List<Class>listOfServicesToStop = new ArrayList<>();
                    listOfServicesToStop.add(RdMuteCalendarModeService.class);

                    //stop the calendar mode service
                    EventBus.getDefault().post(new StartFeatureMessage(context, "CALENDAR MODE WIDGET BUTTON", null, listOfServicesToStop));

                    }

                    //remove all the activation triggers
                    Util.removeCalendarModeMutes(context);
                    // Unlike the enable path, this cleanup runs on every API level: mutes are
                    // removed and a SensorMessage with false for the calendar provider is posted
                    // on the default EventBus.
                    EventBus.getDefault().post(new SensorMessage(context, Constants.MUTE_PROVIDER_CALENDAR_MODE, false));

                } else {

                    //it was off
                    ComponentName calendarModeWidget = new ComponentName(context, CalendarModeWidgetN.class);
                    // Mirrors the off path with the flag set true, the colored icon and a full
                    // bar.
                    Helper.putPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, true);
                    RemoteViews thisViews = new RemoteViews(context.getPackageName(), R.layout.calendar_mode_widget_n);
                    thisViews.setImageViewResource(R.id.imgCalendarMode, R.drawable.ic_calendar_mode_108);
                    thisViews.setProgressBar(R.id.progressCalendarMode, 100,100,false);
                    thisViews.setImageViewResource(R.id.imgCalendarModeWidgetCenter, R.drawable.ic_launcher_foreground);
                    thisViews.setOnClickPendingIntent(R.id.calendarModeWidget, PendingIntent.getBroadcast(context, 1777, new Intent("com.lannotec.rdmute.CALENDAR_MODE_WIDGET_CLICK"), PendingIntent.FLAG_UPDATE_CURRENT));
                    AppWidgetManager.getInstance(context).updateAppWidget(calendarModeWidget, thisViews);

                    // From M on, mutes are added before the job is scheduled; below M only the
                    // service is started and no mutes are added here.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.addCalendarModeMutes(context);
                        Util.scheduleCalendarModeJob(context);

                    } else {
                        List<Class>listOfServicesToStart = new ArrayList<>();
                        listOfServicesToStart.add(RdMuteCalendarModeService.class);

                        //start the calendar mode service
                        EventBus.getDefault().post(new StartFeatureMessage(context, "CALENDAR MODE WIDGET BUTTON", listOfServicesToStart, null));

                    }
                }

                break;

            case "com.lannotec.rdmute.JEDI_MODE_WIDGET_UPDATE":
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                updateAppWidget(context,widgetManager,0);
                break;

            default:
                widgetManager = AppWidgetManager.getInstance(context);
                updateAppWidget(context, widgetManager, 0);
                break;
        }
    }

    /**
     * Draws the first instance from the stored flag, so a widget added while the mode is on shows
     * it as on.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context, widgetManager, 0);
    }

    /**
     * Nothing is undone when the last widget is removed: the stored flag and any job, mutes or
     * service it started stay as they are.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
