/*
 * Drives the app's call handling end to end. Each test feeds in phone-state broadcasts, call-state
 * changes or ringing messages on EventBus, then waits on the main looper for services to start or
 * stop, the ringer mode to change, an SMS to go out or the torch to blink. Setup writes
 * preferences directly, grants permissions and registers an in-memory call log. The last tests
 * call Util.sendSMS, ExceptionListContract.isRegisteredPhone and Util.isMissedCall directly to pin
 * down their rules case by case.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lannotec.rdmute.helper.ExceptionListContract;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.MuteHelper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.PhoneRingingMessage;
import com.lannotec.rdmute.services.FlashLightService;
import com.lannotec.rdmute.services.RdmuteMuteService;
import com.lannotec.rdmute.services.RdmuteOrientationService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lannotec.rdmute.MainScreenTest.allStarted;
import static com.lannotec.rdmute.MainScreenTest.setRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-13 and 16-18: calls, exception calls, SMS reply, LED flash, app updated, ringer by hand. */
public class CallsTest extends AppTest {

    /**
     * The ringing, missed or listed number shared by the tests.
     */
    static final String CALLER = "+15550100";

    private void callLog() {
        // Registers HostProvider under the call log authority, so CallLog.Calls.CONTENT_URI reads
        // and writes its calls table.
        Robolectric.buildContentProvider(HostProvider.class).create(CallLog.AUTHORITY);
    }

    private void logCall(String number, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        // Each entry is unread and stamped with the current time; only the type differs between
        // the incoming and missed cases below.
        call.put(CallLog.Calls.IS_READ, 0);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private void listExceptions(String... numbers) {
        StringBuilder json = new StringBuilder("[");
        for (String number : numbers) {
            // A length over 1 means an entry already follows the bracket, so commas go only
            // between entries: two numbers give [{...},{...}], none gives [].
            if (json.length() > 1) json.append(',');
            json.append("{\"phoneNumber\":\"").append(number).append("\",\"name\":\"Friend\"}");
        }
        // The whole list is replaced, so each call drops the numbers listed before.
        Helper.putPrefString(app, "PREF_NAME_EXCEPTION_LIST", json.append(']').toString());
    }

    /** Premium with SMS replies on, allowed to send, on a home network. */
    private void smsReady() {
        Helper.putPrefBoolean(app, "PREF_NAME_PREMIUM_IS_PURCHASED", true);
        Helper.putPrefBoolean(app, "PREF_NAME_IS_SEND_SMS", true);
        Helper.putPrefString(app, "PREF_NAME_SMS_TEXT", "Call you back");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        // Sets one active subscription with id 1 that is not roaming; the roaming checks below
        // flip the status of this same id.
        subscriptions.setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        subscriptions.setNetworkRoamingStatus(1, false);
    }

    /** Sends an SMS reply to number through Util.sendSMS and tells whether one went out. */
    private boolean replies(String number) {
        // Clearing first means a null afterwards shows that this call sent nothing, rather than
        // reflecting an earlier send.
        sms().clearLastSentTextMessageParams();
        Util.sendSMS(app, number, "Call you back");
        return sms().getLastSentTextMessageParams() != null;
    }

    @Test
    public void aCallStartsTheOrientationServiceWhileItRings() throws Exception {
        enableRdMute();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        startMuteService();
        // The broadcast is handled on the main looper, so idling lets the mute service start
        // before the check.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allStarted(app).contains(RdmuteMuteService.class.getName()));
        // Later broadcasts keep the one call-state listener.
        PhoneStateListener listener = shadowOf(telephony()).getListener();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(listener, shadowOf(telephony()).getListener());

        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        await(() -> allStarted(app).contains(RdmuteOrientationService.class.getName()));

        setRunning(app, RdmuteOrientationService.class);
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE, CALLER);
        awaitStopped(RdmuteOrientationService.class);
    }

    @Test
    public void aListedCallerRingsWithItsRingtoneAfterThreeSecondsAndTheMuteReturns() throws Exception {
        Helper.putPrefBoolean(app, "PREF_NAME_PREMIUM_IS_PURCHASED", true);
        listExceptions(CALLER);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Helper.putPrefString(app, "PREF_NAME_EXCEPTION_RINGTONE", tone.toString());
        // Registers 30 s of media with no preparation delay for the ringtone URI so the player can
        // start; the create listener captures each player the app makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Muting first leaves the ringer silent, the state that the listed caller must lift.
        MuteHelper.mutePhone(app);
        startMuteService();

        EventBus.getDefault().post(new PhoneRingingMessage(app, "TEST", CALLER, true));
        await(() -> allStarted(app).contains(RdmuteOrientationService.class.getName()));
        // The real sleep lets background work from the ringing message reach the looper before
        // virtual time advances.
        Thread.sleep(200);
        // After 2900 ms the ringer is still silent; the next 100 ms reaches the three-second mark,
        // where normal ringing returns and the listed ringtone starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
        assertEquals(tone, players.get(0).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        setRunning(app, RdmuteOrientationService.class);
        // A false ringing flag ends the call: the ringer goes back to silent and the player is
        // released, reaching END.
        EventBus.getDefault().post(new PhoneRingingMessage(app, "TEST", CALLER, false));
        awaitRinger(AudioManager.RINGER_MODE_SILENT);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        awaitStopped(RdmuteOrientationService.class);
    }

    @Test
    public void aMissedCallWhileMutedGetsTheSmsReply() throws Exception {
        callLog();
        smsReady();
        enableRdMute();
        MuteHelper.mutePhone(app);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Idling lets the broadcast register the call-state listener that the next lines drive.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        // The system names the ended call's number when the state goes back to idle; Robolectric's
        // setCallState passes no number then, so the listener hears it as the system would say it.
        shadowOf(telephony()).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, CALLER);
        // No reply goes out at idle; the SMS is awaited only after the missed call reaches the
        // log, whose insert notifies observers.
        assertNull(sms().getLastSentTextMessageParams());
        logCall(CALLER, CallLog.Calls.MISSED_TYPE);
        await(() -> sms().getLastSentTextMessageParams() != null);
        assertEquals(CALLER, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Call you back", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void ringingBlinksTheFlashWhenTheSettingIsOn() throws Exception {
        Helper.putPrefBoolean(app, "PREF_NAME_USE_LED_FLASH", true);
        // The flash feature, a camera with id 0 and a torch callback that counts switches to on
        // let the test see at least one blink.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AtomicInteger flashes = new AtomicInteger();
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                if (enabled) flashes.incrementAndGet();
            }
        }, new Handler(Looper.getMainLooper()));
        startMuteService();

        EventBus.getDefault().post(new PhoneRingingMessage(app, "TEST", CALLER, true));
        await(() -> allStarted(app).contains(FlashLightService.class.getName()));
        // The started service is then run by hand: create, one start command with id 1, then
        // destroy; the torch must end up off.
        Robolectric.buildService(FlashLightService.class).create().startCommand(0, 1).destroy();
        await(() -> flashes.get() >= 1);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void anAppUpdateResetsTheTimerAndReappliesOn() {
        enableRdMute();
        // A non-zero timer start and a mute-provider value give the update broadcast something to
        // reset.
        Helper.putPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", 12345L);
        Helper.putPrefString(app, "PREF_NAME_MUTE_PROVIDER", "EVENT_PROVIDER_TIMER_MODE");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // The defaults passed to the getters differ from the expected values, so the assertions
        // pass only if the receiver wrote them.
        assertEquals(0L, (long) Helper.getPrefLong(app, "PREF_NAME_TIMER_MODE_START_TIME", -1L));
        assertEquals("", Helper.getPrefString(app, "PREF_NAME_MUTE_PROVIDER", "x"));
        assertTrue(allStarted(app).contains(RdmuteMuteService.class.getName()));
    }

    @Test
    public void aRingerSilencedByHandIsRecordedAndLeftAlone() {
        AudioManager audio = audio();
        // A ringer change that the app did not make is recorded as made by hand.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Helper.getPrefBoolean(app, "PREF_NAME_IS_MUTED_BY_HUMAN", false));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // While that flag is set, mutePhone leaves the ringer as it is.
        MuteHelper.mutePhone(app);
        assertEquals("the hand's choice stays until the ringer changes again", AudioManager.RINGER_MODE_NORMAL, ringerMode());

        // The next ringer change broadcast clears the flag, and muting works again.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Helper.getPrefBoolean(app, "PREF_NAME_IS_MUTED_BY_HUMAN", true));
        MuteHelper.mutePhone(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
    }

    // Util.sendSMS ---------------------------------------------------------------------------------

    @Test
    public void smsReplyNeedsPremiumTheSwitchAHomeNetworkAndAnUnlistedCaller() throws Exception {
        smsReady();
        // Each step lifts one blocker at a time, so each false result is pinned to a single cause:
        // premium, the switch, roaming, then a listed caller.
        Helper.putPrefBoolean(app, "PREF_NAME_PREMIUM_IS_PURCHASED", false);
        assertFalse("not premium", replies(CALLER));
        Helper.putPrefBoolean(app, "PREF_NAME_PREMIUM_IS_PURCHASED", true);
        Helper.putPrefBoolean(app, "PREF_NAME_IS_SEND_SMS", false);
        assertFalse("switched off", replies(CALLER));
        Helper.putPrefBoolean(app, "PREF_NAME_IS_SEND_SMS", true);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setNetworkRoamingStatus(1, true);
        assertFalse("roaming", replies(CALLER));
        listExceptions(CALLER);
        // Allowing replies while roaming leaves the exception list as the only blocker; listing
        // another number then lets the reply through.
        Helper.putPrefBoolean(app, "PREF_NAME_SEND_SMS_WHILE_ROAMING", true);
        assertFalse("listed number", replies(CALLER));
        listExceptions("+15559999");
        assertTrue("roaming allowed", replies(CALLER));
        assertEquals("Call you back", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void smsReplyKeepsTwoMinutesApartSkipsTheSameCallerAndWaitsSixHoursPerNumber() throws Exception {
        smsReady();
        assertTrue(replies("+15550001"));
        assertFalse("within two minutes", replies("+15550002"));
        // Zeroing SMS_LAST_WHEN clears the two-minute spacing, so the next refusal must come from
        // another rule.
        Helper.putPrefLong(app, "SMS_LAST_WHEN", 0L);
        assertFalse("the same caller again", replies("+15550001"));
        assertTrue(replies("+15550002"));
        Helper.putPrefLong(app, "SMS_LAST_WHEN", 0L);
        // Even with the spacing cleared, +15550001 was answered moments ago, inside its six-hour
        // per-number window.
        assertFalse("the first number had its reply less than six hours ago", replies("+15550001"));
    }

    @Test
    public void smsReplyGoesOnlyToNumbersWithAFilteredPrefix() throws Exception {
        smsReady();
        // With these filters, +15550001 matches neither prefix and gets nothing, while
        // +33612345678 starts with +33.
        Helper.putPrefString(app, "SMS_FILTERS", "{\"phoneNumbers\":[{\"phoneNumber\":\"+44\"},{\"phoneNumber\":\"+33\"}]}");
        assertFalse(replies("+15550001"));
        assertTrue(replies("+33612345678"));
    }

    // ExceptionListContract.isRegisteredPhone and Util.isMissedCall --------------------------------

    @Test
    public void aRegisteredPhoneMatchesItsDigitsOrAShortRemainder() {
        assertFalse("empty list", ExceptionListContract.isRegisteredPhone(app, CALLER));
        // Listed with punctuation; matching compares digits, so 15550100 equals +1 (555) 010-0
        // stripped to its digits.
        listExceptions("+1 (555) 010-0");
        assertTrue("same digits", ExceptionListContract.isRegisteredPhone(app, "15550100"));
        listExceptions("+15550100");
        // 555-0100 has the digits 5550100, the tail of the listed 15550100, so the shorter form
        // still matches; +15550199 does not.
        assertTrue("short remainder", ExceptionListContract.isRegisteredPhone(app, "555-0100"));
        assertFalse("other number", ExceptionListContract.isRegisteredPhone(app, "+15550199"));
    }

    @Test
    public void aMissedCallIsAnUnreadMissedEntryForTheNumber() {
        // Without READ_CALL_LOG the check cannot read the log and answers true.
        assertTrue("without the call log permission", Util.isMissedCall(app, CALLER));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        callLog();
        // An incoming entry for the number is not a missed call and a missed entry is, while a
        // missed entry does not count for any other number.
        logCall(CALLER, CallLog.Calls.INCOMING_TYPE);
        assertFalse(Util.isMissedCall(app, CALLER));
        logCall(CALLER, CallLog.Calls.MISSED_TYPE);
        assertTrue(Util.isMissedCall(app, CALLER));
        assertFalse(Util.isMissedCall(app, "+15550199"));
    }
}
