/*
 * Robolectric tests that drive the settings screen, the exception list and the premium purchase
 * through their real activities and preferences, then check stored preferences, posted bus
 * messages, dialogs and scheduled alarms. openSettings builds a SettingsActivity and keeps it in
 * the settings field, and later steps read started intents, permission requests and finishing
 * state from that field, so a test must open settings before those reads. Recorder captures each
 * StartFeatureMessage together with the preference value at arrival. server and
 * routeVerifyAddressTo put a local HTTP server in place of the purchase verification endpoint and
 * record every request it gets.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lannotec.rdmute.adapters.ExceptionListAdapter;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.HttpUtil;
import com.lannotec.rdmute.helper.NetworkRequestListener;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lannotec.rdmute.MainScreenTest.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 10 and 15: settings, exception list, premium purchase; and the rules they rest on. */
public class SettingsTest extends AppTest {

    /**
     * Set by openSettings or by the menu test; tests read started intents, results and permission
     * requests from the shadow of this activity, so it must point at the screen under test.
     */
    private SettingsActivity settings;

    /**
     * Drains the main looper after setup so work posted while the activity started has run before
     * the fragment is looked up under R.id.settings.
     */
    private PreferenceFragmentCompat openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Used on both platform and support dialogs here; it casts to TextView, so a dialog without a
     * message view fails with a NullPointerException.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Records the StartFeatureMessages posted on the app's event bus. */
    public static class Recorder {
        /**
         * Both lists grow together, one entry per message, so the same index pairs a message with
         * the flag read when it arrived.
         */
        public final List<StartFeatureMessage> messages = Collections.synchronizedList(new ArrayList<>());
        /** PREF_NAME_ONLY_FOR_CALLS as stored when each message arrived. */
        public final List<Boolean> onlyForCalls = Collections.synchronizedList(new ArrayList<>());

        /**
         * With the default thread mode the event is delivered on the posting thread, so the
         * preference read below sees the value stored at the moment of the post.
         */
        @Subscribe
        public void on(StartFeatureMessage message) {
            messages.add(message);
            // Reads true when the preference is absent, the same default the tests use.
            onlyForCalls.add(Helper.getPrefBoolean(message.context, "PREF_NAME_ONLY_FOR_CALLS", true));
        }
    }

    /** A local HTTP server that records each request and answers with the status and body[0]. */
    static HttpServer server(int status, String[] body, List<String> requests) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort(); backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream stream = exchange.getRequestBody();
            // Reads the whole request body, so the recorded line holds the complete form that was
            // sent.
            for (int b; (b = stream.read()) != -1; ) in.write(b);
            // Recorded as method, path and body separated by spaces, for example "POST /verify
            // token=a+b%26c".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + in.toString("UTF-8"));
            // body[0] is read again on each request, so a test can change the answer between calls
            // by assigning body[0].
            byte[] answer = body[0].getBytes("UTF-8");
            // The declared length is the exact byte count of the UTF-8 answer, so the client
            // receives a fixed-length body.
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            // Closing the response stream ends the exchange.
            out.close();
        });
        // start returns at once and the server answers on its own thread; callers stop it in a
        // finally block.
        server.start();
        return server;
    }

    /**
     * Opens settings through the main screen's menu rather than directly, then checks two
     * summaries and that choosing a night start both stores the time and schedules the mute alarm.
     */
    @Test
    public void settingsOpenFromTheMenuShowTheirValuesAndSetTheNightStart() throws Exception {
        MainActivity main = openMainScreen(app);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

        // The summary follows the list value: after it is set to 900000 ms, 900000 / 60000 = 15,
        // which gives "15 min 00 s".
        assertEquals("Timer mode mutes for 1 min 00 s", fragment.findPreference("PREF_NAME_MUTE_TIMER_MILLIS").getSummary().toString());
        ((ListPreference) fragment.findPreference("PREF_NAME_MUTE_TIMER_MILLIS")).setValue("900000");
        assertEquals("Timer mode mutes for 15 min 00 s", fragment.findPreference("PREF_NAME_MUTE_TIMER_MILLIS").getSummary().toString());
        assertEquals("Version 1.0 (build 1)", fragment.findPreference("RDMUTE_INFO").getSummary().toString());

        // The start is two hours ahead and the end three, so now lies outside the quiet window.
        long now = System.currentTimeMillis();
        // later is parsed as hours at characters 0–1 and minutes from character 3, so hhmm gives
        // text such as "14:05".
        String later = ModesTest.hhmm(now + 2 * 3600000);
        // The end time and the enabled flag are stored before the click, so choosing the start
        // alone is enough to schedule the quiet window.
        Helper.putPrefString(app, "PREF_NAME_DO_NOT_DISTURB_END", ModesTest.hhmm(now + 3 * 3600000));
        Helper.putPrefBoolean(app, "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED", true);
        fragment.findPreference("PREF_NAME_DO_NOT_DISTURB_START").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // For "14:05", this calls updateTime(14, 5).
        picker.updateTime(Integer.parseInt(later.substring(0, 2)), Integer.parseInt(later.substring(3)));
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the preference, the summary and
        // the alarms are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(later, Helper.getPrefString(app, "PREF_NAME_DO_NOT_DISTURB_START", ""));
        assertEquals(later, fragment.findPreference("PREF_NAME_DO_NOT_DISTURB_START").getSummary().toString());
        // The first DND_MUTE alarm fires at the chosen start, given as a time of day.
        assertEquals(later, ModesTest.hhmm(alarmsFor(ModesTest.DND_MUTE).get(0).triggerAtTime));
    }

    /**
     * The switch starts at its default of true, so the first click turns it off and the second
     * turns it back on.
     */
    @Test
    public void onlyForCallsPostsTheOrientationServiceStartOrStop() {
        Recorder recorder = new Recorder();
        // Registered before settings open, so the message posted by the first click is captured.
        EventBus.getDefault().register(recorder);
        PreferenceFragmentCompat fragment = openSettings();
        Preference onlyForCalls = fragment.findPreference("PREF_NAME_ONLY_FOR_CALLS");

        // Turning it off posts a start of the orientation service with nothing to stop. The flag
        // recorded at arrival is already false, so the preference is written before the post.
        onlyForCalls.performClick();
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_ONLY_FOR_CALLS", true));
        StartFeatureMessage start = recorder.messages.get(recorder.messages.size() - 1);
        assertEquals(Collections.singletonList(RdmuteOrientationService.class), start.toBeStartedServices);
        assertNull(start.toBeStoppedServices);
        assertFalse(recorder.onlyForCalls.get(recorder.onlyForCalls.size() - 1));

        // Turning it on again posts the reverse: a stop of the same service, with nothing to
        // start.
        onlyForCalls.performClick();
        StartFeatureMessage stop = recorder.messages.get(recorder.messages.size() - 1);
        assertNull(stop.toBeStartedServices);
        assertEquals(Collections.singletonList(RdmuteOrientationService.class), stop.toBeStoppedServices);
        assertTrue(recorder.onlyForCalls.get(recorder.onlyForCalls.size() - 1));
    }

    @Test
    public void ringtonePickerResultIsStored() throws Exception {
        // The store owns the premium product, so the premium-only ringtone entry is enabled.
        storeOwns("rdmute_premium");
        PreferenceFragmentCompat fragment = openSettings();
        fragment.findPreference("PREF_NAME_EXCEPTION_RINGTONE").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picker's result goes back through the activity, and the picked URI is stored as its
        // string form.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Helper.getPrefString(app, "PREF_NAME_EXCEPTION_RINGTONE", ""));
    }

    @Test
    public void smsSwitchWarnsFirstThenAsksForSendSms() throws Exception {
        storeOwns("rdmute_premium");
        PreferenceFragmentCompat fragment = openSettings();
        SwitchPreference sms = (SwitchPreference) fragment.findPreference("PREF_NAME_IS_SEND_SMS");
        assertTrue(sms.isEnabled());

        sms.performClick();
        assertEquals(app.getString(R.string.msg_sms_enable_warning), message(ShadowDialog.getLatestDialog()));
        assertFalse(sms.isChecked());

        sms.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0]);
        assertFalse(sms.isChecked());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // 0 in the results array is PERMISSION_GRANTED; the shadow grant comes first, so a later
        // permission check agrees with the result.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(sms.isChecked());
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_IS_SEND_SMS", false));
    }

    @Test
    public void smsScreenOpensInPlaceSavesTheFilterAsJsonAndBackReturns() throws Exception {
        storeOwns("rdmute_premium");
        PreferenceFragmentCompat fragment = openSettings();
        Preference root = fragment.getPreferenceScreen();
        fragment.findPreference("PREF_SCREEN_SMS_SETTINGS").performClick();
        assertEquals("PREF_SCREEN_SMS_SETTINGS", fragment.getPreferenceScreen().getKey());

        // The text "+44, +1" is split at the comma and each part is trimmed, giving one
        // phoneNumber object per entry in the stored JSON.
        fragment.findPreference("PREF_NAME_SMS_FILTER").callChangeListener("+44, +1");
        assertEquals("{\"phoneNumbers\":[{\"phoneNumber\":\"+44\"},{\"phoneNumber\":\"+1\"}]}",
                Helper.getPrefString(app, "SMS_FILTERS", ""));

        settings.onBackPressed();
        assertEquals(root, fragment.getPreferenceScreen());
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    // Exception list -------------------------------------------------------------------------------

    private ExceptionListActivity openExceptionList() throws Exception {
        // Owns premium so the list entry is enabled. The list screen opens with a dialog about
        // reading contacts; declining it leaves each test without the contacts permission.
        storeOwns("rdmute_premium");
        PreferenceFragmentCompat fragment = openSettings();
        fragment.findPreference("PREF_EXCEPTION_LIST").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ExceptionListActivity.class.getName(), intent.getComponent().getClassName());
        ExceptionListActivity list = Robolectric.buildActivity(ExceptionListActivity.class, intent).setup().get();
        AlertDialog contacts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_for_read_contacts), message(contacts));
        contacts.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return list;
    }

    /** Opens the add screen from the list's + button, lets fill act on it, and hands its result back. */
    private void addFromList(ExceptionListActivity list, java.util.function.Consumer<AddExceptionActivity> fill) {
        // Follows the real flow: the + button starts the add screen for a result, fill edits that
        // screen, Add must finish it, and its result code and intent are handed back to the list.
        list.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AddExceptionActivity.class.getName(), forResult.intent.getComponent().getClassName());
        AddExceptionActivity add = Robolectric.buildActivity(AddExceptionActivity.class, forResult.intent).setup().get();
        fill.accept(add);
        add.findViewById(R.id.btnAdd).performClick();
        assertTrue(add.isFinishing());
        // The result is passed back even when Add rejected the input, so the list sees whatever
        // the add screen set, including no data.
        shadowOf(list).receiveResult(forResult.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static RecyclerView rows(ExceptionListActivity list) {
        return list.findViewById(R.id.recycler_exception);
    }

    @Test
    public void exceptionListAddsAndDeletesNumbers() throws Exception {
        ExceptionListActivity list = openExceptionList();
        addFromList(list, add -> {
            ((EditText) add.findViewById(R.id.editException)).setText("+44 (20) 7946-0000");
            ((EditText) add.findViewById(R.id.editExceptionName)).setText("Office");
        });
        // The list updates asynchronously, so the test waits for the row before reading it.
        await(() -> rows(list).getChildCount() == 1);
        assertEquals("+442079460000", ((TextView) rows(list).getChildAt(0).findViewById(R.id.txtPhoneNumber)).getText().toString());
        assertEquals("Office", ((TextView) rows(list).getChildAt(0).findViewById(R.id.txtDisplayName)).getText().toString());
        assertTrue(Helper.getPrefString(app, "PREF_NAME_EXCEPTION_LIST", "").contains("\"phoneNumber\":\"+442079460000\""));

        // Delete asks first; only the positive button removes the entry. The stored list then
        // becomes "[]", an empty JSON array, not an empty string.
        rows(list).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_delete), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rows(list).getAdapter().getItemCount() == 0);
        assertEquals("[]", Helper.getPrefString(app, "PREF_NAME_EXCEPTION_LIST", ""));
    }

    @Test
    public void anEmptyNumberIsNotSaved() throws Exception {
        ExceptionListActivity list = openExceptionList();
        addFromList(list, add -> ((EditText) add.findViewById(R.id.editExceptionName)).setText("Nobody"));
        assertEquals(app.getString(R.string.msg_empty_not_saved), ShadowToast.getTextOfLatestToast());
        // The sleep and the idle give any background save time to finish, so a count of 0 means
        // nothing was added rather than not added yet.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, rows(list).getAdapter().getItemCount());
    }

    /** The contacts of this host: one phone row, as the picker's result points at it. */
    public static class ContactsProvider extends HostProvider {
        /**
         * Answers any query with these five columns. Only a URI whose last segment is "5" gets a
         * row, so every other URI sees an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
            if (uri.getLastPathSegment().equals("5")) {
                cursor.addRow(new Object[]{"+44 20 7946 0000", "Ada", "42", "ada-key", null});
            }
            return cursor;
        }
    }

    @Test
    public void aPickedContactReplacesTheRowWithTheSameNumber() throws Exception {
        // Registered under the contacts authority, so resolver queries for contact URIs reach this
        // provider.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        ExceptionListActivity list = openExceptionList();
        addFromList(list, add -> ((EditText) add.findViewById(R.id.editException)).setText("+442079460000"));
        await(() -> rows(list).getAdapter().getItemCount() == 1);

        // The picked contact's "+44 20 7946 0000" is reduced to the same digits as the number
        // already listed, and the contact's name fills the name field.
        addFromList(list, add -> {
            add.findViewById(R.id.btnAddFromContacts).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "5")));
            assertEquals("+442079460000", ((EditText) add.findViewById(R.id.editException)).getText().toString());
            assertEquals("Ada", ((EditText) add.findViewById(R.id.editExceptionName)).getText().toString());
        });
        // The same number replaces the existing row instead of adding a second one, so the count
        // stays 1.
        await(() -> Helper.getPrefString(app, "PREF_NAME_EXCEPTION_LIST", "").contains("Ada"));
        assertEquals(1, rows(list).getAdapter().getItemCount());
        // The contact is kept as a JSON string inside the stored JSON, so its quotes appear
        // escaped as \" in the preference.
        assertTrue(Helper.getPrefString(app, "PREF_NAME_EXCEPTION_LIST", "").contains("\\\"contactId\\\":\\\"42\\\""));

        // The contact's row, bound again to a number without a contact, drops the contact link.
        await(() -> rows(list).getChildCount() == 1 && rows(list).getChildAt(0).findViewById(R.id.contactBadge).isEnabled());
        // Binds the same holder to a plain number, which shows that binding resets the badge
        // instead of keeping the previous row's contact link.
        RecyclerView.ViewHolder row = rows(list).getChildViewHolder(rows(list).getChildAt(0));
        com.lannotec.rdmute.data.Exception plain = new com.lannotec.rdmute.data.Exception();
        plain.setPhoneNumber("+15550100");
        ((ExceptionListAdapter) rows(list).getAdapter()).setExceptions(Collections.singletonList(plain));
        ((RecyclerView.Adapter) rows(list).getAdapter()).onBindViewHolder(row, 0);
        assertFalse(row.itemView.findViewById(R.id.contactBadge).isEnabled());
    }

    // Premium ---------------------------------------------------------------------------------------

    @Test
    public void buyingEndsUnboughtAndThePremiumItemsStayLocked() {
        // Only the stored flag is set; the store owns nothing, and opening settings leaves
        // isPremiumUser false, so the flag alone does not unlock premium here.
        Helper.putPrefBoolean(app, "PREF_NAME_PREMIUM_IS_PURCHASED", true);
        PreferenceFragmentCompat fragment = openSettings();
        assertFalse("opening settings restored nothing", Helper.isPremiumUser(app));
        // Each of these four premium entries must stay disabled.
        for (String key : new String[]{"PREF_EXCEPTION_LIST", "PREF_NAME_EXCEPTION_RINGTONE", "PREF_NAME_IS_SEND_SMS", "PREF_SCREEN_SMS_SETTINGS"}) {
            assertFalse(key, fragment.findPreference(key).isEnabled());
        }
        Preference buy = fragment.findPreference("PREF_NAME_BUY_PREMIUM");
        assertTrue(buy.isVisible());

        // With nothing in the store, the purchase ends in the msg_iap_error_3 dialog and every
        // entry stays locked.
        buy.performClick();
        assertEquals(app.getString(R.string.msg_iap_error_3), message(ShadowDialog.getLatestDialog()));
        assertFalse(Helper.isPremiumUser(app));
        assertFalse(fragment.findPreference("PREF_EXCEPTION_LIST").isEnabled());
    }

    /** Sends the verify address in SettingsActivity to a local server (the JVM allows one such factory). */
    static void routeVerifyAddressTo(HttpServer server) {
        // The port goes in a system property because the JVM accepts only one handler factory; the
        // handler reads the property on every connection, so a later test's server is reached too.
        System.setProperty("rdmute.verify.port", Integer.toString(server.getAddress().getPort()));
        try {
            // Only https gets a handler. Returning null for other protocols keeps the default
            // handler, which the http redirect below uses.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Any other https host fails with an IOException.
                    if (!url.getHost().equals("purchase-verify.example")) throw new IOException("no network here");
                    // getFile keeps the path and the query, so the local server sees the same
                    // request path.
                    return new URL("http://127.0.0.1:" + System.getProperty("rdmute.verify.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM; it reads the port anew
        }
    }

    @Test
    public void anOwnedPurchaseUnlocksPremiumAndAnInvalidVerifyTakesItBack() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        String[] answer = {"{\"isValid\":true}"};
        HttpServer server = server(200, answer, requests);
        try {
            routeVerifyAddressTo(server);
            storeOwns("rdmute_premium");
            // Remote config lists the premium product as the default in-app item, which sets
            // productId and verifyType in the request.
            remoteConfigServes("INAPP_PRODUCTS", "[{\"sku\":\"rdmute_premium\",\"skuType\":\"inapp\",\"isDefault\":true}]");
            PreferenceFragmentCompat fragment = openSettings();
            // Verification starts on its own when settings open; the test waits for the first
            // request.
            await(() -> !requests.isEmpty());
            String request = requests.get(0);
            assertTrue(request, request.startsWith("POST /verifypurchase "));
            assertTrue(request, request.contains("token=token-1") && request.contains("productId=rdmute_premium")
                    && request.contains("verifyType=inapp") && request.contains("packageName=com.lannotec.rdmute"));
            // Lets the main-thread handling of the verify answer run before premium state is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(Helper.isPremiumUser(app));
            assertEquals("token-1", Helper.getPrefString(app, "PREF_NAME_PREMIUM_PURCHASE_TOKEN", ""));
            assertTrue(fragment.findPreference("PREF_EXCEPTION_LIST").isEnabled());
            assertFalse(fragment.findPreference("PREF_NAME_BUY_PREMIUM").isVisible());

            // With the answer switched to invalid, reopening settings verifies again, and the
            // second request clears both the premium state and the stored token.
            answer[0] = "{\"isValid\":false}";
            PreferenceFragmentCompat again = openSettings();
            await(() -> requests.size() == 2 && !Helper.isPremiumUser(app));
            assertEquals("", Helper.getPrefString(app, "PREF_NAME_PREMIUM_PURCHASE_TOKEN", ""));
            assertFalse(again.findPreference("PREF_EXCEPTION_LIST").isEnabled());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void httpPostSendsTheFormAndReportsTheBodyOrTheServerError() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer ok = server(200, new String[]{"{\"isValid\":true}"}, requests);
        HttpServer failing = server(500, new String[]{"broken"}, requests);
        try {
            AtomicReference<String> completed = new AtomicReference<>();
            AtomicReference<String> error = new AtomicReference<>();
            NetworkRequestListener listener = new NetworkRequestListener() {
                @Override
                public void onCompleted(String output) {
                    completed.set(output);
                }

                @Override
                public void onServerError(String errorMessage) {
                    error.set(errorMessage);
                }
            };
            HashMap<String, String> params = new HashMap<>();
            // Form encoding turns the space into "+" and "&" into "%26", which gives
            // "token=a+b%26c" in the recorded request.
            params.put("token", "a b&c");
            new HttpUtil(app).doPOST("http://127.0.0.1:" + ok.getAddress().getPort() + "/verify", params, listener);
            await(() -> completed.get() != null);
            assertEquals("{\"isValid\":true}", completed.get());
            assertEquals("POST /verify token=a+b%26c", requests.get(0));
            assertNull(error.get());

            // Cleared so that a stray completion from the failing call would show up.
            completed.set(null);
            new HttpUtil(app).doPOST("http://127.0.0.1:" + failing.getAddress().getPort() + "/verify", params, listener);
            await(() -> error.get() != null);
            // A 500 status goes to onServerError with a message that contains the code, and
            // onCompleted is not called.
            assertTrue(error.get(), error.get().contains("500"));
            assertNull(completed.get());
        } finally {
            ok.stop(0);
            failing.stop(0);
        }
    }
}
