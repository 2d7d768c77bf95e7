/*
 * Drives the app's main screen, its mute service and its helpers through Robolectric, then checks
 * the ringer, preferences, started services, alarms and notifications that result. The static
 * helpers open the screen with everything granted, fake the running-service list, drain the record
 * of started services and feed sensor readings; ModesTest reuses them. Robolectric only records a
 * startService call, so a test that needs a service builds it itself after seeing it requested.
 * Results that arrive asynchronously are waited for rather than read at once.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.MuteHelper;
import com.lannotec.rdmute.helper.RdmuteHelper;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;
import com.lannotec.rdmute.services.RdmuteMuteService;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.lannotec.rdmute.services.RdmuteTimerService;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;
import com.lannotec.rdmute.services.RdmuteTimerServiceV3;
import com.lannotec.rdmute.widgets.TimerModeWidgetN;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4: start, main switch, face-down mute, timer mode; and the rules they rest on. */
public class MainScreenTest extends AppTest {

    /**
     * At rest the accelerometer reads positive z when the screen faces up, so z of -9.75 means
     * lying screen down and +9.75 screen up. Each field vector flips its z sign along with the
     * matching gravity, so both readings describe the same turned-over device.
     */
    static final float[] FACE_DOWN_GRAVITY = {0f, 1f, -9.75f};
    static final float[] FACE_DOWN_FIELD = {0f, 20f, 40f};
    static final float[] FACE_UP_GRAVITY = {0f, 1f, 9.75f};
    static final float[] FACE_UP_FIELD = {0f, 20f, -40f};

    /** MainActivity as a user sees it after allowing what it asks for. */
    static MainActivity openMainScreen(Context app) {
        // Granting before the activity is built means its start finds nothing to ask for, unlike
        // the first test, which builds the activity without this.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Replaces the shadow ActivityManager's list of running services with exactly these classes,
     * so code that checks whether a service runs sees them; with no argument the list becomes
     * empty.
     */
    static void setRunning(Context app, Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Pops the oldest recorded startService intent and returns its class name, or null once the
     * record is empty.
     */
    static String nextStarted(android.app.Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Every service started so far, in order; the record is emptied. */
    static List<String> allStarted(android.app.Application app) {
        List<String> started = new ArrayList<>();
        for (String name; (name = nextStarted(app)) != null; ) started.add(name);
        return started;
    }

    /**
     * Delivers one reading to every listener registered with the sensor manager, and the type must
     * have been added with addSensors first. The values are cloned so a listener that changes its
     * array cannot alter the shared static constants.
     */
    static void sendSensor(int type, float[] values) {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).build());
    }

    /**
     * Adds a sensor only where no default of that type exists, so calling it twice registers no
     * duplicates.
     */
    static void addSensors(Context app, int... types) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            if (sensors.getDefaultSensor(type) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    @Test
    public void startAsksForPermissionsThenForDoNotDisturbAccess() {
        // Built without openMainScreen, so nothing is granted and the activity has to ask.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("RdMute", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NOTIFICATION_POLICY),
                Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Both results are 0, PackageManager.PERMISSION_GRANTED; after them the activity goes on
        // to ask for Do Not Disturb access in a dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_permission_required_do_not_disturb_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(activity).getNextStartedActivity(); // the permission request
        // With the request's record discarded, the next activity read below is the settings screen
        // this click opens, once the main looper is idled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void mainSwitchTurnsTheFeatureOnAndOff() throws Exception {
        MainActivity activity = openMainScreen(app);
        Button button = activity.findViewById(R.id.rdMuteStart);
        // The button's state shows only through the drawable resource its background was created
        // from: the disabled oval while off, the plain oval while on.
        assertEquals(R.drawable.rdmute_button_backgorund_oval_disabled, shadowOf(button.getBackground()).getCreatedFromResId());
        // Discards services started while the screen opened, so the next one read is the one the
        // click causes.
        allStarted(app);

        button.performClick();
        assertTrue(RdmuteHelper.isRdMuteEnabled(app));
        assertEquals(RdmuteMuteService.class.getName(), nextStarted(app));
        assertEquals(R.drawable.rdmute_button_backgorund_oval, shadowOf(button.getBackground()).getCreatedFromResId());

        // The service is started and marked running so the second click finds it running and stops
        // it; awaitStopped then waits for that stop.
        startMuteService();
        setRunning(app, RdmuteMuteService.class);
        button.performClick();
        assertFalse(RdmuteHelper.isRdMuteEnabled(app));
        assertEquals(R.drawable.rdmute_button_backgorund_oval_disabled, shadowOf(button.getBackground()).getCreatedFromResId());
        awaitStopped(RdmuteMuteService.class);
    }

    @Test
    public void faceDownMutesAndFaceUpUnmutes() throws Exception {
        // Orientation needs both sensors, and only-for-calls must be off, or the orientation
        // service is not started, as startFeatureMessageStartsOrientationOnlyWhenNotOnlyForCalls
        // shows.
        addSensors(app, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        Helper.putPrefBoolean(app, "PREF_NAME_ONLY_FOR_CALLS", false);
        startMuteService();
        RdmuteHelper.enableRdMute(app);
        await(() -> allStarted(app).contains(RdmuteOrientationService.class.getName()));
        // The start was only recorded, so the service is created here to exist for the readings
        // below.
        Robolectric.buildService(RdmuteOrientationService.class).create();

        // The field goes first so both readings have been delivered by the time the accelerometer
        // event arrives; the mute shows as the orientation provider being stored.
        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, FACE_DOWN_FIELD);
        sendSensor(Sensor.TYPE_ACCELEROMETER, FACE_DOWN_GRAVITY);
        await(() -> Helper.getPrefString(app, "PREF_NAME_MUTE_PROVIDER", "").equals("MUTE_PROVIDER_ORIENTATION"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());

        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, FACE_UP_FIELD);
        sendSensor(Sensor.TYPE_ACCELEROMETER, FACE_UP_GRAVITY);
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
    }

    @Test
    public void timerMutesCountsDownAndItsAlarmUnmutes() throws Exception {
        enableRdMute();
        // 300000 ms is 5 minutes, which the button shows as 5 min 00 s before it is pressed.
        Helper.putPrefString(app, "PREF_NAME_MUTE_TIMER_MILLIS", "300000");
        MainActivity activity = openMainScreen(app);
        startMuteService();
        Button timer = activity.findViewById(R.id.btnTimerMute);
        assertEquals("5 min 00 s", timer.getText().toString());
        allStarted(app);

        timer.performClick();
        await(() -> allStarted(app).containsAll(Arrays.asList(RdmuteTimerServiceV2.class.getName(),
                TimerModeWidgetN.TimerModeWidgetService.class.getName())));
        // Only the start was recorded, so the timer service is created and given its start command
        // here.
        Robolectric.buildService(RdmuteTimerServiceV2.class).create().startCommand(0, 1);
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        long start = Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 0L);
        assertTrue(start > 0);
        assertEquals(1, shadowOf(notifications()).size());
        List<ShadowAlarmManager.ScheduledAlarm> unmute = alarmsFor("com.lannotec.rdmute.TOGGLE_UNMUTE");
        assertEquals(1, unmute.size());
        // The alarm's trigger minus the stored start should be the 300000 ms length, with under
        // 1000 ms allowed for time passing between the two.
        long length = unmute.get(0).triggerAtTime - start;
        assertTrue(length >= 300000 && length < 301000);
        assertEquals(AlarmManager.RTC_WAKEUP, unmute.get(0).type);

        // The countdown has run once the text shows 4 min 50 to 59 s, and the progress read right
        // then is expected to be 98 or more.
        await(() -> timer.getText().toString().matches("4 min 5\\d s"));
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressTimer)).getProgress() >= 98);

        // Sending the alarm's pending intent by hand acts as the alarm going off; it must unmute,
        // clear the start time and reset the button and bar.
        unmute.get(0).operation.send();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0L, (long) Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 0L));
        await(() -> timer.getText().toString().equals("5 min 00 s"));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressTimer)).getProgress());
    }

    @Test
    public void pressingTheRunningTimerCancelsItsAlarmAndUnmutes() throws Exception {
        enableRdMute();
        MainActivity activity = openMainScreen(app);
        startMuteService();
        // A timer is already running before the button is pressed, so the click cancels it rather
        // than starting one.
        Robolectric.buildService(RdmuteTimerServiceV2.class).create().startCommand(0, 1);
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        assertEquals(1, alarmsFor("com.lannotec.rdmute.TOGGLE_UNMUTE").size());

        activity.findViewById(R.id.btnTimerMute).performClick();
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
        await(() -> alarmsFor("com.lannotec.rdmute.TOGGLE_UNMUTE").isEmpty());
        assertEquals(0L, (long) Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 0L));
    }

    @Test
    public void timerNeedsTheMainSwitch() {
        // The main switch is off here, so the click only shows the dialog asking for it and no
        // timer start time is stored.
        MainActivity activity = openMainScreen(app);
        allStarted(app);
        activity.findViewById(R.id.btnTimerMute).performClick();
        assertEquals(app.getString(R.string.msg_need_rdmute_running_for_desc),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0L, (long) Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 0L));
    }

    /** Records the progress of each TimerMuteMessage. */
    public static class Countdown {
        /**
         * Synchronized because the subscriber may be called on a thread other than the test's.
         */
        final List<Long> progress = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(TimerMuteMessage message) {
            progress.add(message.progress);
        }
    }

    @Test
    public void aTickingTimerStartedAgainKeepsOneCountdown() throws Exception {
        Countdown countdown = new Countdown();
        EventBus.getDefault().register(countdown);
        // A tick of 1000 arrives without advancing the clock. A second start command while it
        // ticks must not start a second countdown, so advancing one second yields a single 2000.
        ServiceController<RdmuteTimerService> timer = Robolectric.buildService(RdmuteTimerService.class).create().startCommand(0, 1);
        await(() -> countdown.progress.contains(1000L));
        timer.startCommand(0, 2);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> countdown.progress.contains(2000L));
        // Gives a duplicate tick time to arrive before the exact list is checked, since waiting
        // cannot prove that nothing more comes.
        Thread.sleep(100);
        assertEquals(Arrays.asList(1000L, 2000L), countdown.progress);
    }

    @Test
    public void aWaitingTimerStoppedEarlyEndsItsThread() throws Exception {
        ServiceController<RdmuteTimerServiceV3> timer = Robolectric.buildService(RdmuteTimerServiceV3.class).create().startCommand(0, 1);
        await(() -> Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 0L) > 0L);
        // The service's looper is private, so reflection reads it to reach the thread it runs on;
        // after destroy that thread has up to 5 s to end.
        Field looper = RdmuteTimerServiceV3.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread thread = ((Looper) looper.get(timer.get())).getThread();
        timer.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    // MuteHelper ----------------------------------------------------------------------------------

    @Test
    public void muteHelperLeavesARingerThatTheUserSilencedOrThatIsAlreadyQuiet() {
        // With the user-set flag on, mutePhone does nothing: the ringer stays normal and no mute
        // is marked.
        Helper.putPrefBoolean(app, "PREF_NAME_IS_MUTED_BY_HUMAN", true);
        MuteHelper.mutePhone(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_DEVICE_IS_MUTED", false));

        Helper.putPrefBoolean(app, "PREF_NAME_IS_MUTED_BY_HUMAN", false);
        // A phone already on vibrate or silent is not marked as muted, so unMutePhone leaves the
        // user's mode in place.
        for (int quiet : new int[]{AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT}) {
            audio().setRingerMode(quiet);
            MuteHelper.mutePhone(app);
            assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_DEVICE_IS_MUTED", false));
            MuteHelper.unMutePhone(app);
            assertEquals("unmute restores only its own mute", quiet, ringerMode());
        }
    }

    @Test
    public void muteHelperMutesAllStreamsAndRestoresThem() {
        // With the defaults, mutePhone sets silent, mutes the notification stream and marks the
        // mute; unMutePhone undoes all three.
        MuteHelper.mutePhone(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
        assertTrue(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_DEVICE_IS_MUTED", false));

        MuteHelper.unMutePhone(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
        assertFalse(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_DEVICE_IS_MUTED", false));
    }

    @Test
    public void muteHelperWithMuteAllOffOnlyMarksTheMute() {
        // With mute-all off only the mark is set. unMutePhone then clears the mark without
        // touching the ringer, which is why the vibrate set in between survives.
        Helper.putPrefBoolean(app, "PREF_NAME_MUTE_ALL", false);
        MuteHelper.mutePhone(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_DEVICE_IS_MUTED", false));
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MuteHelper.unMutePhone(app);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringerMode());
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_DEVICE_IS_MUTED", false));
    }

    // RdmuteMuteService's rules ---------------------------------------------------------------------

    @Test
    public void onlyTheProviderThatMutedMayUnmute() throws Exception {
        // The calendar provider mutes first, so it becomes the stored provider.
        startMuteService();
        EventBus.getDefault().post(new SensorMessage(app, "MUTE_PROVIDER_CALENDAR_MODE", true));
        awaitRinger(AudioManager.RINGER_MODE_SILENT);

        await(() -> Helper.getPrefString(app, "PREF_NAME_MUTE_PROVIDER", "").equals("MUTE_PROVIDER_CALENDAR_MODE"));
        // An unmute from another provider must be ignored; a fixed sleep is used because no
        // condition can be awaited for a change that should not happen.
        EventBus.getDefault().post(new SensorMessage(app, "MUTE_PROVIDER_ORIENTATION", false));
        Thread.sleep(300);
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
        assertEquals("MUTE_PROVIDER_CALENDAR_MODE", Helper.getPrefString(app, "PREF_NAME_MUTE_PROVIDER", ""));

        EventBus.getDefault().post(new SensorMessage(app, "MUTE_PROVIDER_CALENDAR_MODE", false));
        // The provider that muted may unmute, and doing so also clears the stored provider.
        await(() -> ringerMode() == AudioManager.RINGER_MODE_NORMAL && Helper.getPrefString(app, "PREF_NAME_MUTE_PROVIDER", "x").isEmpty());
    }

    @Test
    public void anyProviderMayUnmuteWhenNoneIsStored() throws Exception {
        // mutePhone alone stores no provider, so an unmute from any provider, here jedi mode, is
        // accepted.
        MuteHelper.mutePhone(app);
        startMuteService();
        EventBus.getDefault().post(new SensorMessage(app, "MUTE_PROVIDER_JEDI_MODE", false));
        awaitRinger(AudioManager.RINGER_MODE_NORMAL);
    }

    @Test
    public void startFeatureMessageStartsOrientationOnlyWhenNotOnlyForCalls() throws Exception {
        startMuteService();
        // The message lists services to start; the orientation service is dropped while
        // only-for-calls is on, its default.
        List<Class<?>> start = Arrays.asList(RdmuteOrientationService.class, RdmuteTimerServiceV2.class);
        EventBus.getDefault().post(new StartFeatureMessage(app, "TEST", start, null));
        List<String> started = new ArrayList<>();
        // addAll returns true only when something was added, so this waits for the first start;
        // the sleep and second drain collect any later one before the exact list is compared.
        await(() -> started.addAll(allStarted(app)));
        Thread.sleep(100);
        started.addAll(allStarted(app));
        assertEquals("only-for-calls is on by default", Collections.singletonList(RdmuteTimerServiceV2.class.getName()), started);

        Helper.putPrefBoolean(app, "PREF_NAME_ONLY_FOR_CALLS", false);
        EventBus.getDefault().post(new StartFeatureMessage(app, "TEST", start, null));
        started.clear();
        // With only-for-calls off both start, the orientation service first.
        await(() -> {
            started.addAll(allStarted(app));
            return started.size() == 2;
        });
        assertEquals(RdmuteOrientationService.class.getName(), started.get(0));

        // The orientation service is marked running before a message that lists it to stop, and
        // the test then waits for a recorded stopService.
        setRunning(app, RdmuteOrientationService.class);
        EventBus.getDefault().post(new StartFeatureMessage(app, "TEST", null, Collections.singletonList(RdmuteOrientationService.class)));
        await(() -> shadowOf(app).getNextStoppedService() != null);
    }

    // Helper's time formats --------------------------------------------------------------------

    @Test
    public void screenTimeFormatShowsHoursMinutesAndSeconds() {
        // Hours, minutes and seconds come from the milliseconds: 3723000 ms is 3600 + 120 + 3 s.
        // 25 hours shows as 1 h, and 59999 ms shows 59 s because partial seconds are dropped.
        assertEquals("1 h 02 min 03 s", Helper.millisecondsToFormatedString(app, 3723000L));
        assertEquals("1 h 00 min 00 s", Helper.millisecondsToFormatedString(app, 25 * 3600000L));
        assertEquals("4 min 05 s", Helper.millisecondsToFormatedString(app, 245000L));
        assertEquals("59 s", Helper.millisecondsToFormatedString(app, 59999L));
    }

    @Test
    public void widgetTimeFormatRoundsUpToWholeMinutes() {
        // The widget shows whole minutes rounded up: 5000 ms becomes 1 min and 90500 ms 2 min.
        // 3660000 ms, 61 minutes, is 1 h 1 min, and an exact 7200000 ms drops the zero minutes to
        // 2 h.
        assertEquals("1 min", Helper.millisecondsToFormatedStringForWidget(app, 5000L));
        assertEquals("2 min", Helper.millisecondsToFormatedStringForWidget(app, 90500L));
        assertEquals("1 h 1 min", Helper.millisecondsToFormatedStringForWidget(app, 3660000L));
        assertEquals("2 h", Helper.millisecondsToFormatedStringForWidget(app, 7200000L));
    }
}
