/*
 * Robolectric tests for three home-screen widgets. Each creates a widget through the shadow
 * AppWidgetManager, clicks its view, and checks the stored mode flag, the drawable and progress
 * shown, and the alarms, jobs or ringer state that result. WidgetHost sends provider-level updates
 * to every widget id of that provider, so getViewFor shows them. Rebuilding a view from its last
 * RemoteViews checks that clicks still work after the host recreates the widget.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import android.app.job.JobScheduler;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;
import com.lannotec.rdmute.widgets.CalendarModeWidgetN;
import com.lannotec.rdmute.widgets.JediModeWidgetN;
import com.lannotec.rdmute.widgets.TimerModeWidgetN;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.lannotec.rdmute.MainScreenTest.allStarted;
import static com.lannotec.rdmute.MainScreenTest.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the calendar-mode, jedi-mode and timer widgets. */
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest extends AppTest {

    /**
     * The home screen's widget host: as the system does, an update for a provider's ComponentName
     * goes to every widget of that provider (Robolectric's own shadow drops it).
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Resolves the provider to its widget ids and updates each one; without this, updates by
         * ComponentName would never reach the views the tests read.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Returns the resource id the drawable was created from, so tests compare it with R.drawable
     * values.
     */
    private static int image(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int progress(View widget, int id) {
        return ((ProgressBar) widget.findViewById(id)).getProgress();
    }

    /**
     * Idles the main looper so the broadcasts and updates started by the click are handled before
     * the checks.
     */
    private static void click(View widget) {
        widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarWidgetTogglesCalendarMode() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // One event starts an hour from now and ends in two, so enabling calendar mode has a mute
        // to schedule.
        ModesTest.calendarWithEvents(app);
        ModesTest.addEvent(app, 6, System.currentTimeMillis() + 3600000, System.currentTimeMillis() + 7200000, 0);

        int id = widgets().createWidget(CalendarModeWidgetN.class, R.layout.calendar_mode_widget_n);
        View widget = widgets().getViewFor(id);
        assertEquals(R.drawable.ic_calendar_mode_gray_108, image(widget, R.id.imgCalendarMode));
        assertEquals(0, progress(widget, R.id.progressCalendarMode));

        // Enabling calendar mode colours the icon, fills the progress to 100, schedules one
        // CALENDAR_MUTE alarm and leaves job 0 pending.
        click(widget);
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", false));
        assertEquals(R.drawable.ic_calendar_mode_108, image(widget, R.id.imgCalendarMode));
        assertEquals(100, progress(widget, R.id.progressCalendarMode));
        assertEquals(1, alarmsFor(ModesTest.CALENDAR_MUTE).size());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(0));

        // A host that builds the widget again from its last views (after a rotation) keeps the click.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets().getViewFor(id);
        click(widget);
        // Disabling reverses all of it: the grey icon returns, the alarm is removed and job 0 is
        // cancelled.
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", true));
        assertEquals(R.drawable.ic_calendar_mode_gray_108, image(widget, R.id.imgCalendarMode));
        assertTrue(alarmsFor(ModesTest.CALENDAR_MUTE).isEmpty());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(0));
    }

    @Test
    public void jediWidgetTogglesJediModeAndRedrawsForTheMainScreen() {
        int id = widgets().createWidget(JediModeWidgetN.class, R.layout.jedi_mode_widget_n);
        View widget = widgets().getViewFor(id);
        assertEquals(R.drawable.ic_jedi_hand_gray_108, image(widget, R.id.imgJediMode));

        click(widget);
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_JEDI_MODE_ENABLED", false));
        assertEquals(R.drawable.ic_jedi_hand_108, image(widget, R.id.imgJediMode));
        assertEquals(100, progress(widget, R.id.progressJediMode));
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets().getViewFor(id);
        // After rebuilding, the centre image holds the launcher foreground.
        assertEquals(R.drawable.ic_launcher_foreground, image(widget, R.id.imgJediModeWidgetCenter));
        click(widget);
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_JEDI_MODE_ENABLED", true));
        // Turned on again, so the main screen's button below has something to turn off.
        click(widget);

        enableRdMute();
        MainActivity main = openMainScreen(app);
        // Toggling from the main screen also redraws the widget; the view read before is updated
        // in place to grey and progress 0.
        main.findViewById(R.id.btnJediMode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_JEDI_MODE_ENABLED", true));
        assertEquals(R.drawable.ic_jedi_hand_gray_108, image(widget, R.id.imgJediMode));
        assertEquals(0, progress(widget, R.id.progressJediMode));
    }

    @Test
    public void timerWidgetStartsShowsTheTimeLeftAndCancels() throws Exception {
        // 300000 ms / 60000 = 5, so the label reads "5 min".
        Helper.putPrefString(app, "PREF_NAME_MUTE_TIMER_MILLIS", "300000");
        startMuteService();
        int id = widgets().createWidget(TimerModeWidgetN.class, R.layout.timer_mode_widget_n);
        View widget = widgets().getViewFor(id);
        TextView time = widget.findViewById(R.id.txtTimerModeChronometer);
        assertEquals("5 min", time.getText().toString());
        allStarted(app);

        click(widget);
        await(() -> allStarted(app).contains(RdmuteTimerServiceV2.class.getName()));
        // Builds and starts the timer service here, so its start command runs and silences the
        // ringer.
        Robolectric.buildService(RdmuteTimerServiceV2.class).create().startCommand(0, 1);
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        assertEquals(1, alarmsFor("com.lannotec.rdmute.TOGGLE_UNMUTE").size());

        // Moves the clock 61 s, starts the countdown service, then moves 2 s more, so the
        // countdown has time to draw progress.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ServiceController<TimerModeWidgetN.TimerModeWidgetService> countdown =
                Robolectric.buildService(TimerModeWidgetN.TimerModeWidgetService.class).create().startCommand(0, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> progress(widgets().getViewFor(id), R.id.progressTimer) > 0);
        widget = widgets().getViewFor(id);
        // While the countdown runs, the label still shows the configured 5 min.
        assertEquals("5 min", ((TextView) widget.findViewById(R.id.txtTimerModeChronometer)).getText().toString());
        assertTrue(progress(widget, R.id.progressTimer) >= 99);

        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets().getViewFor(id);
        // Clicking the rebuilt view cancels the timer: the ringer returns to normal and the unmute
        // alarm is removed.
        click(widget);
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        await(() -> alarmsFor("com.lannotec.rdmute.TOGGLE_UNMUTE").isEmpty());
        countdown.destroy();
        widget = widgets().getViewFor(id);
        // With the countdown destroyed, the widget shows progress 0 and the full 5 min again.
        assertEquals(0, progress(widget, R.id.progressTimer));
        assertEquals("5 min", ((TextView) widget.findViewById(R.id.txtTimerModeChronometer)).getText().toString());
    }
}
