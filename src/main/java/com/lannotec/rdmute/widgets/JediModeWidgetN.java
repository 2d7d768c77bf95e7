/*
 * Shows jedi mode as a home-screen widget and toggles it on tap. The only state is the preference
 * PREF_NAME_JEDI_MODE_ENABLED: updateAppWidget reads it to draw a colored hand icon with a full
 * progress bar or a gray one with an empty bar, and the tap broadcast reaching onReceive flips it
 * and redraws. A tap logs an analytics event and changes the flag but starts or stops no service
 * itself; every other broadcast, onUpdate and onEnabled only redraw.
 */
package com.lannotec.rdmute.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannotec.rdmute.R;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;

/**
 * Implementation of App Widget functionality.
 */
public class JediModeWidgetN extends AppWidgetProvider {

    /**
     * Builds the views from the stored flag and pushes them to every instance of this provider,
     * since the update targets its ComponentName.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.jedi_mode_widget_n);
        views.setImageViewResource(R.id.imgJediModeWidgetCenter, R.drawable.ic_launcher_foreground);

        // A missing preference counts as off, so a new widget shows the gray hand and an empty
        // bar.
        if(Helper.getPrefBoolean(context, Constants.PREF_NAME_JEDI_MODE_ENABLED, false)) {

            views.setImageViewResource(R.id.imgJediMode, R.drawable.ic_jedi_hand_108);
            // Progress 100 of 100 fills the bar; the off branch uses 0.
            views.setProgressBar(R.id.progressJediMode, 100,100,false);

        } else {

            views.setImageViewResource(R.id.imgJediMode, R.drawable.ic_jedi_hand_gray_108);
            views.setProgressBar(R.id.progressJediMode, 100,0,false);
        }

        Intent intent = new Intent("com.lannotec.rdmute.JEDI_MODE_WIDGET_CLICK");
        // Request code 999 and this action identify the click PendingIntent, so with
        // FLAG_UPDATE_CURRENT each rebuild reuses it; onReceive matches the same action string,
        // and the two must stay equal.
        PendingIntent clickJediModeWidget = PendingIntent.getBroadcast(context,999, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.jediModeWidget,clickJediModeWidget);


        ComponentName jediModeWidget = new ComponentName(context, JediModeWidgetN.class);

        appWidgetManager.updateAppWidget(jediModeWidget, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // The system's ids are not needed because updateAppWidget redraws every instance.
        updateAppWidget(context, widgetManager, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the click action changes state; the update action and every other action only
        // redraw.
        switch (intent.getAction()) {

            case "com.lannotec.rdmute.JEDI_MODE_WIDGET_CLICK":

                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

                mFirebaseAnalytics.logEvent("JEDI_MODE_WIDGET_CLICK", null);


                // The flag is read before it is written back, so each tap toggles it; with no
                // stored value the first tap turns jedi mode on.
                if(Helper.getPrefBoolean(context, Constants.PREF_NAME_JEDI_MODE_ENABLED, false)) {

                    //it was on
                    ComponentName jediModeWidget = new ComponentName(context, JediModeWidgetN.class);

                    // Writing the flag first keeps any later updateAppWidget call in step with the
                    // look drawn here.
                    Helper.putPrefBoolean(context, Constants.PREF_NAME_JEDI_MODE_ENABLED, false);

                    // These lines repeat the off look, the center image and the click from
                    // updateAppWidget. Change both places together.
                    RemoteViews thisViews = new RemoteViews(context.getPackageName(), R.layout.jedi_mode_widget_n);

                    thisViews.setImageViewResource(R.id.imgJediMode, R.drawable.ic_jedi_hand_gray_108);
                    thisViews.setProgressBar(R.id.progressJediMode, 100,0,false);
                    thisViews.setImageViewResource(R.id.imgJediModeWidgetCenter, R.drawable.ic_launcher_foreground);
                    thisViews.setOnClickPendingIntent(R.id.jediModeWidget, PendingIntent.getBroadcast(context, 999, new Intent("com.lannotec.rdmute.JEDI_MODE_WIDGET_CLICK"), PendingIntent.FLAG_UPDATE_CURRENT));
                    AppWidgetManager.getInstance(context).updateAppWidget(jediModeWidget, thisViews);

                } else {

                    //it was off
                    ComponentName jediModeWidget = new ComponentName(context, JediModeWidgetN.class);

                    // Mirrors the off path with the flag true, the colored hand and a full bar.
                    Helper.putPrefBoolean(context, Constants.PREF_NAME_JEDI_MODE_ENABLED, true);

                    RemoteViews thisViews = new RemoteViews(context.getPackageName(), R.layout.jedi_mode_widget_n);
                    thisViews.setImageViewResource(R.id.imgJediMode, R.drawable.ic_jedi_hand_108);
                    thisViews.setProgressBar(R.id.progressJediMode, 100,100,false);
                    thisViews.setImageViewResource(R.id.imgJediModeWidgetCenter, R.drawable.ic_launcher_foreground);
                    thisViews.setOnClickPendingIntent(R.id.jediModeWidget, PendingIntent.getBroadcast(context, 999, new Intent("com.lannotec.rdmute.JEDI_MODE_WIDGET_CLICK"), PendingIntent.FLAG_UPDATE_CURRENT));
                    AppWidgetManager.getInstance(context).updateAppWidget(jediModeWidget, thisViews);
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

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Draws the first instance from the stored flag so it matches the current mode.
        updateAppWidget(context, widgetManager, 0);
    }

    /**
     * The flag is left as it is when the last widget goes.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
