/*
 * Gives each test the Robolectric application and a clean process: before and after every test it
 * uses reflection to reset the singletons and static fields of the app and its libraries, which
 * would otherwise carry over between tests in the same JVM. The helpers turn the main looper until
 * asynchronous work settles, back the host's content providers with in-memory SQLite, read ringer
 * mode, alarms and notifications, and seed store purchases and remote-config values.
 */
package com.lannotec.rdmute;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lannotec.rdmute.data.AppDatabase;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.PhoneStateHelper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.receivers.PhoneCallReceiver;
import com.lannotec.rdmute.services.RdmuteMuteService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: clears the statics that Robolectric keeps between tests, and helps wait for
 * what EventBus's background subscribers do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    /**
     * A content provider of the host (calendar, call log): one SQLite table per last path segment;
     * an insert notifies the URI's observers as the system's providers do.
     */
    public static class HostProvider extends ContentProvider {
        /**
         * create(null) gives an in-memory database that lives only as long as this provider
         * instance, so each test that builds the provider starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Tables are named after the last URI path segment, so CallLog.Calls.CONTENT_URI maps
            // to calls; the columns cover what the tests write.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                    + " dtend INTEGER, eventStatus INTEGER, availability INTEGER, allDay INTEGER, description TEXT)");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, date INTEGER, type INTEGER, is_read INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The table comes from the URI's last segment; an unknown segment makes SQLite throw
            // on the query.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(uri.getLastPathSegment(), null, values);
            // Notifying after the insert lets observers registered on the URI react, which the
            // missed-call SMS test waits for.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows; the tests only insert and
            // query.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpApp() throws Exception {
        // Resetting before the test as well as after clears state left by any test class that does
        // not extend this one.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDownApp() throws Exception {
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        // Nulling these singletons makes the next getDefault or getInstance build a new one, so
        // subscribers, the database and remote config from an earlier test are not reused.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        setStatic(AppDatabase.class, "INSTANCE", null);
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        setStatic(SettingsActivity.class, "mPreferenceFragmentCompat", null);
        setStatic(SettingsActivity.class, "oldPreferenceScreen", null);
        setStatic(Util.class, "lastPhoneNumberForSMS", "");
        setStatic(PhoneStateHelper.class, "mContentObserver", null);
        setStatic(PhoneStateHelper.class, "isShouldSendSMS", false);
        setStatic(PhoneCallReceiver.class, "mPhoneState", null);
        ((List<?>) getStatic(BillingClient.class, "OWNED")).clear();
        // Util's five event lists are emptied in place, which keeps the list objects that code
        // already holding these fields sees.
        for (List<?> list : new List<?>[]{Util.nameOfEvent, Util.eventIds, Util.startDates, Util.endDates, Util.descriptions}) {
            list.clear();
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds fields of that exact class only, not inherited ones;
        // setAccessible lets get and set reach private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null receiver works because the field is static; a wrong name throws
        // NoSuchFieldException and fails the test.
        field(type, name).set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    /** The store records a purchase of sku for this user (only tests can do this). */
    static void storeOwns(String sku) throws Exception {
        @SuppressWarnings("unchecked")
        List<Purchase> owned = (List<Purchase>) getStatic(BillingClient.class, "OWNED");
        // The purchase JSON carries the sku as productId, with a fixed token and this app's
        // package name.
        owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\",\"packageName\":\"com.lannotec.rdmute\"}", "sig"));
    }

    /** Remote config fetches these values (only tests can serve any). */
    @SuppressWarnings("unchecked")
    static void remoteConfigServes(String key, String value) throws Exception {
        ((Map<String, String>) field(FirebaseRemoteConfig.class, "fetched").get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Five seconds in nanoTime units; nanoTime is not moved by wall-clock changes.
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            // Each round runs the main looper's due tasks and then checks; the 10 ms sleep gives
            // background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The deadline is checked after the condition, so a condition met on the last round
            // still passes.
            assertTrue("condition not met in time", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the service is the next one stopped. */
    void awaitStopped(Class<?> service) throws Exception {
        await(() -> {
            // getNextStoppedService removes the record it returns, so stops of other services seen
            // while waiting are dropped.
            Intent stopped = shadowOf(app).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(service.getName());
        });
    }

    RdmuteMuteService startMuteService() {
        // Runs only the service's onCreate; no start command is delivered.
        return Robolectric.buildService(RdmuteMuteService.class).create().get();
    }

    AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    int ringerMode() {
        return audio().getRingerMode();
    }

    void awaitRinger(int mode) throws Exception {
        await(() -> ringerMode() == mode);
    }

    /** Alarms whose broadcast has the action, in the order they were set. */
    List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's PendingIntent is unwrapped to its saved Intent and matched by action,
            // keeping the manager's order.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) found.add(alarm);
        }
        return found;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void enableRdMute() {
        Helper.putPrefBoolean(app, "PREF_NAME_RD_MUTE_IS_ENABLED", true);
    }
}
