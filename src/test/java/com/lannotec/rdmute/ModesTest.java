/*
 * Checks the jedi, calendar and night (Do Not Disturb) modes end to end, together with the
 * lower-level scheduling that serves them, reusing MainScreenTest's helpers. Each mode is turned
 * on from the main screen and its alarms are looked up by their intent's action. Sending an
 * alarm's pending intent by hand must then change the ringer and the notification. Calendar tests
 * serve events from HostProvider under the calendar authority, night tests store start and end as
 * HH:mm strings built by hhmm, and the last tests call Util and the two job services directly.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.CalendarContract;
import android.widget.ImageButton;

import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.RdmuteHelper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.PhoneRingingMessage;
import com.lannotec.rdmute.services.RdMuteCalendarModeJob;
import com.lannotec.rdmute.services.RdMuteDndModeJob;
import com.lannotec.rdmute.services.RdMuteJediModeService;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.lannotec.rdmute.MainScreenTest.FACE_UP_FIELD;
import static com.lannotec.rdmute.MainScreenTest.FACE_UP_GRAVITY;
import static com.lannotec.rdmute.MainScreenTest.addSensors;
import static com.lannotec.rdmute.MainScreenTest.allStarted;
import static com.lannotec.rdmute.MainScreenTest.openMainScreen;
import static com.lannotec.rdmute.MainScreenTest.sendSensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-8: jedi, calendar and Do Not Disturb modes, the notification's Unmute; and their rules. */
public class ModesTest extends AppTest {

    /**
     * Actions of the alarm intents that mute and unmute for calendar events and for the night.
     */
    static final String CALENDAR_MUTE = "com.lannotec.rdmute.TOGGLE_CALENDAR_MUTE";
    static final String CALENDAR_UNMUTE = "com.lannotec.rdmute.TOGGLE_CALENDAR_UNMUTE";
    static final String DND_MUTE = "com.lannotec.rdmute.TOGGLE_DND_MUTE";
    static final String DND_UNMUTE = "com.lannotec.rdmute.TOGGLE_DND_UNMUTE";

    /**
     * HostProvider is attached to CalendarContract.AUTHORITY so the content resolver's calendar
     * URIs reach it. One calendar with id 1 is inserted, the id that addEvent's events belong to.
     */
    static void calendarWithEvents(android.content.Context app) {
        Robolectric.buildContentProvider(HostProvider.class).create(CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars._ID, 1);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    /**
     * Times are epoch milliseconds; availability 0 is CalendarContract.Events.AVAILABILITY_BUSY
     * and 1 is AVAILABILITY_FREE, and the tests expect free events to get no mute.
     */
    static void addEvent(android.content.Context app, int id, long start, long end, int availability) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events._ID, id);
        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        event.put(CalendarContract.Events.TITLE, "Meeting " + id);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        event.put(CalendarContract.Events.AVAILABILITY, availability);
        event.put(CalendarContract.Events.ALL_DAY, 0);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    private int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    private String notificationText() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Content text of the first notification, or null when none is showing, which is how the
        // tests see a mute's notification go away.
        return all.isEmpty() ? null : shadowOf(all.get(0)).getContentText().toString();
    }

    /**
     * Formats in the default time zone as zero-padded 24-hour time, e.g. 23:05, and Locale.US
     * keeps the digits ASCII. Comparing through it ignores seconds and the date, so an alarm set
     * for tomorrow at that time still matches.
     */
    static String hhmm(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void jediModeMutesARingingPhoneWhenAHandComesNear() throws Exception {
        enableRdMute();
        MainActivity activity = openMainScreen(app);
        ImageButton jedi = activity.findViewById(R.id.btnJediMode);
        // One click turns jedi mode on, stored as a pref and shown by the hand icon.
        jedi.performClick();
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_JEDI_MODE_ENABLED", false));
        assertEquals(R.drawable.ic_jedi_hand_108, shadowOf(jedi.getDrawable()).getCreatedFromResId());

        addSensors(app, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        // Proximity reports distance up to the maximum range; 5 is the far end here, and 0 means
        // something is right at the screen.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE)).addSensor(proximity);
        startMuteService();
        allStarted(app);
        // A ringing call makes the mute service start the jedi service; that start is only
        // recorded, so the service is created by hand.
        EventBus.getDefault().post(new PhoneRingingMessage(app, "TEST", "+15550100", true));
        await(() -> allStarted(app).contains(RdMuteJediModeService.class.getName()));
        Robolectric.buildService(RdMuteJediModeService.class).create();

        // The device lies face up while the proximity drops from 5 to 0; the mute shows as the
        // jedi provider being stored.
        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, FACE_UP_FIELD);
        sendSensor(Sensor.TYPE_ACCELEROMETER, FACE_UP_GRAVITY);
        sendSensor(Sensor.TYPE_PROXIMITY, new float[]{5f});
        sendSensor(Sensor.TYPE_PROXIMITY, new float[]{0f});
        await(() -> "MUTE_PROVIDER_JEDI_MODE".equals(Helper.getPrefString(app, "PREF_NAME_MUTE_PROVIDER", "")));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
    }

    @Test
    public void calendarModeAsksForTheCalendarThenMutesThroughItsEvents() throws Exception {
        calendarWithEvents(app);
        long now = System.currentTimeMillis();
        // Both events run from one to two hours ahead; 7 is busy, 9 is free.
        addEvent(app, 7, now + 3600000, now + 7200000, 0);
        addEvent(app, 9, now + 3600000, now + 7200000, 1);
        enableRdMute();
        startMuteService();
        MainActivity activity = openMainScreen(app);

        // Without calendar permission the click asks with request code 9999 and leaves the mode
        // off; only the granted result turns it on.
        activity.findViewById(R.id.btnCalendarMode).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9999, request.requestCode);
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", false));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        activity.onRequestPermissionsResult(9999, request.requestedPermissions, new int[]{0});

        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", false));
        List<ScheduledAlarm> mute = alarmsFor(CALENDAR_MUTE);
        List<ScheduledAlarm> unmute = alarmsFor(CALENDAR_UNMUTE);
        // Event 7's alarms fire at its start and end. Request codes are 10 plus the event id for a
        // mute and 20 plus the id for an unmute, so 17 and 27, and a job with id 0 is left
        // pending.
        assertEquals("the free event is left out", 1, mute.size());
        assertEquals(now + 3600000, mute.get(0).triggerAtTime);
        assertEquals(17, requestCode(mute.get(0)));
        assertEquals(now + 7200000, unmute.get(0).triggerAtTime);
        assertEquals(27, requestCode(unmute.get(0)));
        assertNotNull(jobs().getPendingJob(0));

        // Sending the mute shows the calendar notification, and sending the unmute removes it.
        mute.get(0).operation.send();
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        assertEquals(app.getString(R.string.str_calendar_mode_notification_description), notificationText());
        unmute.get(0).operation.send();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        assertNull(notificationText());

        // Event 8, starting in one minute, is added after the alarms were set, so only the
        // provider-changed broadcast can schedule it; it then comes first of two mute alarms.
        addEvent(app, 8, now + 60000, now + 120000, 0);
        // Robolectric registers manifest receivers by their actions alone, so the provider's change
        // is sent here without the calendar URI that the manifest's filter names.
        app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, alarmsFor(CALENDAR_MUTE).size());
        assertEquals(now + 60000, alarmsFor(CALENDAR_MUTE).get(0).triggerAtTime);
    }

    @Test
    public void doNotDisturbModeMutesThroughTheNight() throws Exception {
        long now = System.currentTimeMillis();
        // The night starts one hour from now and ends three hours from now, stored as HH:mm.
        Helper.putPrefString(app, "PREF_NAME_DO_NOT_DISTURB_START", hhmm(now + 3600000));
        Helper.putPrefString(app, "PREF_NAME_DO_NOT_DISTURB_END", hhmm(now + 3 * 3600000));
        enableRdMute();
        startMuteService();
        MainActivity activity = openMainScreen(app);

        activity.findViewById(R.id.btnDoNotDisturbMode).performClick();
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED", false));
        ScheduledAlarm mute = alarmsFor(DND_MUTE).get(0);
        ScheduledAlarm unmute = alarmsFor(DND_UNMUTE).get(0);
        assertEquals(hhmm(now + 3600000), hhmm(mute.triggerAtTime));
        assertEquals(hhmm(now + 3 * 3600000), hhmm(unmute.triggerAtTime));
        // The night's alarms use request codes 8800 and 8900, and its renewing job has id 8899.
        assertEquals(8800, requestCode(mute));
        assertEquals(8900, requestCode(unmute));
        assertNotNull(jobs().getPendingJob(8899));

        mute.operation.send();
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        assertEquals(app.getString(R.string.str_dnd_mode_notification_description), notificationText());
        unmute.operation.send();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        assertNull(notificationText());

        // Changing the start and sending DND_UPDATE must move the mute alarm to the new start, two
        // hours ahead.
        Helper.putPrefString(app, "PREF_NAME_DO_NOT_DISTURB_START", hhmm(now + 2 * 3600000));
        app.sendBroadcast(new Intent("com.lannotec.rdmute.DND_UPDATE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(hhmm(now + 2 * 3600000), hhmm(alarmsFor(DND_MUTE).get(0).triggerAtTime));
    }

    @Test
    public void doNotDisturbModeTurnedOffLeavesNoAlarm() {
        enableRdMute();
        ImageButton button = openMainScreen(app).findViewById(R.id.btnDoNotDisturbMode);
        // The first click turns the night on; the second turns it off and must leave neither the
        // job nor any alarm.
        button.performClick();
        assertEquals(1, alarmsFor(DND_MUTE).size());
        assertEquals(1, alarmsFor(DND_UNMUTE).size());

        button.performClick();
        assertNull(jobs().getPendingJob(8899));
        assertTrue(alarmsFor(DND_MUTE).isEmpty());
        assertTrue(alarmsFor(DND_UNMUTE).isEmpty());

        // Turning the feature off ends the night mode the same way.
        button.performClick();
        RdmuteHelper.disableRdMute(app);
        assertNull(jobs().getPendingJob(8899));
        assertTrue(alarmsFor(DND_MUTE).isEmpty());
    }

    @Test
    public void notificationUnmuteLetsGoOfTheCalendarMute() throws Exception {
        startMuteService();
        // The calendar mute action is broadcast directly, without an alarm. The notification's
        // first action is Unmute, and sending it must unmute and remove the notification even
        // though the calendar provider muted.
        app.sendBroadcast(new Intent(CALENDAR_MUTE));
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.btn_unmute), notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        assertNull(notificationText());
    }

    @Test
    public void notificationUnmuteEndsTheTimerAndTheNightMute() throws Exception {
        startMuteService();
        // The same Unmute action first ends a running timer, clearing its start time, and then
        // ends a night mute sent as a broadcast.
        Robolectric.buildService(RdmuteTimerServiceV2.class).create().startCommand(0, 1);
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        shadowOf(notifications()).getAllNotifications().get(0).actions[0].actionIntent.send();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0L, (long) Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 0L));

        app.sendBroadcast(new Intent(DND_MUTE));
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        shadowOf(notifications()).getAllNotifications().get(0).actions[0].actionIntent.send();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
    }

    // Util.addDoNotDisturbMutes ---------------------------------------------------------------------

    private void nightFrom(long start, long end) {
        Helper.putPrefBoolean(app, "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED", true);
        Helper.putPrefString(app, "PREF_NAME_DO_NOT_DISTURB_START", hhmm(start));
        Helper.putPrefString(app, "PREF_NAME_DO_NOT_DISTURB_END", hhmm(end));
        Util.addDoNotDisturbMutes(app);
    }

    @Test
    public void insideTheNightMutingStartsNow() {
        long now = System.currentTimeMillis();
        // Now lies inside a night that began an hour ago, so the mute fires within 5 s of now
        // instead of at a start already past, and the unmute stays at the end.
        nightFrom(now - 3600000, now + 3600000);
        assertTrue(Math.abs(alarmsFor(DND_MUTE).get(0).triggerAtTime - now) < 5000);
        assertEquals(hhmm(now + 3600000), hhmm(alarmsFor(DND_UNMUTE).get(0).triggerAtTime));
    }

    @Test
    public void beforeTheNightMutingWaitsForItsStartAndOffRemovesTheAlarms() {
        long now = System.currentTimeMillis();
        nightFrom(now + 2 * 3600000, now + 4 * 3600000);
        // hhmm drops the date, so the second check confirms the mute lies ahead rather than firing
        // now; turning the mode off and rebuilding then removes both alarms.
        assertEquals(hhmm(now + 2 * 3600000), hhmm(alarmsFor(DND_MUTE).get(0).triggerAtTime));
        assertTrue(alarmsFor(DND_MUTE).get(0).triggerAtTime > now + 3600000);
        assertEquals(1, alarmsFor(DND_UNMUTE).size());

        Helper.putPrefBoolean(app, "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED", false);
        Util.addDoNotDisturbMutes(app);
        assertTrue(alarmsFor(DND_MUTE).isEmpty());
        assertTrue(alarmsFor(DND_UNMUTE).isEmpty());
    }

    @Test
    public void theNightRunsFromElevenToHalfPastSixUnlessSet() {
        // With no times stored the night runs 23:00 to 06:30; the mute is at 23:00 unless the test
        // runs inside that night, when it fires within 5 s.
        Helper.putPrefBoolean(app, "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED", true);
        Util.addDoNotDisturbMutes(app);
        assertEquals("06:30", hhmm(alarmsFor(DND_UNMUTE).get(0).triggerAtTime));
        long mute = alarmsFor(DND_MUTE).get(0).triggerAtTime;
        assertTrue(hhmm(mute).equals("23:00") || Math.abs(mute - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void aNightThatStartsWhereItEndsSetsBothAlarmsAtThatTime() {
        long now = System.currentTimeMillis();
        nightFrom(now + 2 * 3600000, now + 2 * 3600000);
        // The start and end clocks are read one after the other, so they may differ by a millisecond.
        assertTrue(Math.abs(alarmsFor(DND_MUTE).get(0).triggerAtTime - alarmsFor(DND_UNMUTE).get(0).triggerAtTime) < 1000);
        assertEquals(hhmm(now + 2 * 3600000), hhmm(alarmsFor(DND_MUTE).get(0).triggerAtTime));
    }

    // Util.addCalendarModeMutes and removeCalendarModeMutes ----------------------------------------

    @Test
    public void calendarMutesStartSoonForEventsUnderWayAndSkipEventsAboutToEnd() {
        // Event 3 began an hour ago and ends in an hour; event 4 began an hour ago and ends in 3
        // s.
        calendarWithEvents(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        long now = System.currentTimeMillis();
        addEvent(app, 3, now - 3600000, now + 3600000, 0);
        addEvent(app, 4, now - 3600000, now + 3000, 0);
        Helper.putPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", true);
        Util.addCalendarModeMutes(app);

        // Only event 3 gets a mute, code 13, set 5 to 7 s from now rather than at its past start.
        // Event 4 ends too soon for a mute, yet it still gets its unmute, code 24, beside event
        // 3's 23.
        List<ScheduledAlarm> mute = alarmsFor(CALENDAR_MUTE);
        assertEquals(1, mute.size());
        assertEquals(13, requestCode(mute.get(0)));
        long wait = mute.get(0).triggerAtTime - now;
        assertTrue(wait >= 5000 && wait < 7000);
        List<ScheduledAlarm> unmute = alarmsFor(CALENDAR_UNMUTE);
        assertEquals(2, unmute.size());
        assertEquals(24, requestCode(unmute.get(0)));
        assertEquals(23, requestCode(unmute.get(1)));
    }

    @Test
    public void removingCalendarMutesReadsTheEventsAgainWhenItHasNone() {
        calendarWithEvents(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        long now = System.currentTimeMillis();
        addEvent(app, 5, now + 3600000, now + 7200000, 0);
        Helper.putPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", true);
        Util.addCalendarModeMutes(app);
        assertEquals(1, alarmsFor(CALENDAR_MUTE).size());

        // Clearing Util's static event lists, which addCalendarModeMutes filled, makes
        // removeCalendarModeMutes read the events again to find which alarms to cancel.
        Util.eventIds.clear();
        Util.startDates.clear();
        Util.endDates.clear();
        Util.removeCalendarModeMutes(app);
        assertTrue(alarmsFor(CALENDAR_MUTE).isEmpty());
        assertTrue(alarmsFor(CALENDAR_UNMUTE).isEmpty());
    }

    // The jobs ---------------------------------------------------------------------------------------

    @Test
    public void calendarJobReschedulesOnlyWhileTheModeIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        calendarWithEvents(app);
        // onStartJob returning false tells the scheduler the work is already done. With the mode
        // off it sets no next job; with it on it schedules job 0 again with a minimum latency of
        // 1800000 ms, 30 minutes.
        RdMuteCalendarModeJob job = Robolectric.buildService(RdMuteCalendarModeJob.class).create().get();
        assertFalse(job.onStartJob(null));
        assertNull(jobs().getPendingJob(0));

        Helper.putPrefBoolean(app, "PREF_NAME_CALENDAR_MODE_ENABLED", true);
        assertFalse(job.onStartJob(null));
        assertEquals(1800000, jobs().getPendingJob(0).getMinLatencyMillis());
    }

    @Test
    public void nightJobRenewsTheAlarmsWhileOnAndRemovesThemWhenOff() {
        long now = System.currentTimeMillis();
        nightFrom(now + 3600000, now + 2 * 3600000);
        RdMuteDndModeJob job = Robolectric.buildService(RdMuteDndModeJob.class).create().get();
        assertFalse(job.onStartJob(null));
        assertNotNull(jobs().getPendingJob(8899));
        assertEquals(1, alarmsFor(DND_MUTE).size());

        // Pending jobs are cleared first, so the null check below shows that the job, run with the
        // mode off, scheduled nothing; its alarms are gone too.
        jobs().cancelAll();
        Helper.putPrefBoolean(app, "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED", false);
        assertFalse(job.onStartJob(null));
        assertNull(jobs().getPendingJob(8899));
        assertTrue(alarmsFor(DND_MUTE).isEmpty());
    }
}
