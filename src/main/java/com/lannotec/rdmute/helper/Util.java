/*
 * Schedules the app's mute and unmute alarms and its refresh jobs, reads upcoming calendar events,
 * checks the call log for unread missed calls, and sends automatic SMS replies. Do-not-disturb
 * mode turns two "HH:mm" preferences into a mute alarm and an unmute alarm. Calendar mode reads
 * events into shared static lists, then sets a mute alarm at each event's start and an unmute
 * alarm at its end. Every schedule or add method first runs its remove counterpart, which cancels
 * by the same job id or rebuilds the same PendingIntent from the same action and request code.
 * sendSMS runs a chain of preference, throttle, filter and history checks before it sends, and
 * keeps its history as JSON in preferences.
 */
package com.lannotec.rdmute.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lannotec.rdmute.R;
import com.lannotec.rdmute.data.SentPhoneNumber;
import com.lannotec.rdmute.data.SentPhoneNumbers;
import com.lannotec.rdmute.data.SmsFilter;
import com.lannotec.rdmute.data.SmsFilters;
import com.lannotec.rdmute.services.RdMuteCalendarModeJob;
import com.lannotec.rdmute.services.RdMuteDndModeJob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * All methods are static; the only state is the five parallel event lists and the last SMS number,
 * shared by every caller in the process.
 */
public class Util {

    /**
     * Cancelling job id 0 first leaves at most one calendar job pending.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleCalendarModeJob(Context context)
    {
        removeCalendarModeJob(context);

        ComponentName componentName = new ComponentName(context, RdMuteCalendarModeJob.class);
        // Job id 0 is the key removeCalendarModeJob cancels by, and the DND job uses 8899; the two
        // ids must stay distinct or one job would replace the other.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        // Run between 30 minutes and 60 minutes from now.
        builder.setMinimumLatency(1800000);
        builder.setOverrideDeadline(3600000); // Maximum delay.
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // getSystemService can return null; then no job is scheduled and the method returns
        // without notice.
        if (jobScheduler != null)
            jobScheduler.schedule(builder.build());
    }

    /**
     * Cancels only id 0, so no other job is touched; cancelling an id that is not pending has no
     * effect.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void removeCalendarModeJob(Context context)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (jobScheduler != null)
            jobScheduler.cancel(0);
    }

    /**
     * From M on it schedules a one-shot job with id 8899; below M it sets an inexact alarm that
     * broadcasts the DND_UPDATE action every 30 minutes.
     */
    public static void scheduleDndModeJob(Context context)
    {
        // Clearing first means the pre-M path replaces its repeating alarm rather than adding a
        // second one.
        removeDndModeJob(context);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ComponentName componentName = new ComponentName(context, RdMuteDndModeJob.class);
            // 8899 is shared with removeDndModeJob and with the pre-M request code; changing it in
            // only one place would leave the old job or alarm impossible to cancel.
            JobInfo.Builder builder = new JobInfo.Builder(8899, componentName);
            // Run between 30 minutes and 60 minutes from now.
            builder.setMinimumLatency(1800000);
            builder.setOverrideDeadline(3600000); // Maximum delay.
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null)
                jobScheduler.schedule(builder.build());
        } else {
            int requestCode = 8899;

            Intent intent = new Intent("com.lannotec.rdmute.DND_UPDATE");
            // The action together with request code 8899 identifies this PendingIntent;
            // removeDndModeJob rebuilds the identical pair to cancel it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the first fire is
                // now plus 1800000 ms (30 minutes), then about every 30 minutes, with the system
                // free to batch the exact times.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1800000, 1800000, pendingIntent);
            }
        }
    }

    /**
     * Mirrors scheduleDndModeJob branch for branch; the API check must match so that it cancels
     * whichever mechanism was used.
     */
    public static void removeDndModeJob(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null)
                jobScheduler.cancel(8899);
        } else {
            int requestCode = 8899;

            Intent intent = new Intent("com.lannotec.rdmute.DND_UPDATE");
            // With FLAG_UPDATE_CURRENT, getBroadcast returns the existing matching PendingIntent
            // or creates one; either way, cancelling it and passing it to AlarmManager.cancel
            // removes the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.cancel();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Only the calendar _ID column is read, at index 0.
     */
    private static final String[] CALENDARS_COLUMNS = new String[]{
            CalendarContract.Calendars._ID
    };

    /**
     * Returns null after a toast when READ_CALENDAR is not granted. Otherwise it returns the
     * calendar ids as strings, which is an empty set when the query gives no cursor.
     * readCalendarEvents treats null as no calendars.
     */
    private static Set<String> getCalendars(final Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context,R.string.msg_permission_required_calendar_mode,Toast.LENGTH_SHORT).show();
            return null;
        }

        Cursor cur;
        ContentResolver cr = context.getContentResolver();

        Set<String> calendarEventIds = new HashSet<>();

        cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
                CALENDARS_COLUMNS,
                null,
                null,
                null);

        // An exception while reading is caught here, and the ids collected before it are still
        // returned.
        try
        {
            if(cur != null) {
                if (cur.getCount() > 0)
                {
                    while (cur.moveToNext())
                    {
                        // Being a set, duplicate ids are stored once.
                        calendarEventIds.add(cur.getString(0));
                    }
                }
                cur.close();
            }
        }
        catch (Exception e) {}

        return calendarEventIds;
    }

    /**
     * Parallel lists filled by readCalendarEvents, where index i in each list belongs to the same
     * event. They are public and static, so every caller sees the last read, and each read clears
     * all five first.
     */
    public static ArrayList<String> nameOfEvent = new ArrayList<>();
    public static ArrayList<Integer> eventIds = new ArrayList<>();
    public static ArrayList<Long> startDates = new ArrayList<>();
    public static ArrayList<Long> endDates = new ArrayList<>();
    public static ArrayList<String> descriptions = new ArrayList<>();

    /**
     * The column order fixes the cursor indexes used below: 0 is _ID, 2 TITLE, 3 DTSTART, 4 DTEND
     * and 8 DESCRIPTION.
     */
    private static final String[] EVENTS_COLUMNS = new String[]{
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.STATUS,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.DESCRIPTION
    };

    /**
     * Without READ_CALENDAR it toasts and returns before clearing, so the lists keep whatever the
     * last successful read stored.
     */
    private static void readCalendarEvents(final Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context,R.string.msg_permission_required_calendar_mode,Toast.LENGTH_SHORT).show();
            return;
        }

        eventIds.clear();
        nameOfEvent.clear();
        startDates.clear();
        endDates.clear();
        descriptions.clear();

        Set<String> calendars = getCalendars(context);

        if (calendars != null)
        {
            for (String cal : calendars)
            {
                // Raw offset plus DST savings; for a zone at UTC+1 with one hour of savings this
                // is 7200000 ms, which widens the window to 26 hours.
                int timeDst = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();

                // Bound in order to the five placeholders below: now, the window end, 0 for
                // availability, 0 for all-day, and the calendar id.
                String[] eventsSelection = new String[]{
                        Long.toString(Calendar.getInstance().getTimeInMillis()),
                        Long.toString(Calendar.getInstance().getTimeInMillis() + timeDst + 24 * 60 * 60 * 1000),
                        Integer.toString(0),
                        Integer.toString(0),
                        cal
                };

                // Selects busy (AVAILABILITY at most 0), non-all-day events in this pass's
                // calendar whose end falls between now and the window end. Events that started
                // earlier but are still running are kept, and events that have already ended are
                // not.
                String eventsWhereClause =
                        "(("  + CalendarContract.Events.DTEND + " >= ?) AND ("
                             + CalendarContract.Events.DTEND + " <= ?) AND ("
                             + CalendarContract.Events.AVAILABILITY + " <= ?) AND ("
                             + CalendarContract.Events.ALL_DAY + " <= ?) AND ("
                             + CalendarContract.Events.CALENDAR_ID + " = ?))";

                ContentResolver cr = context.getContentResolver();

                Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI,
                        EVENTS_COLUMNS,
                        eventsWhereClause,
                        eventsSelection,
                        null);

                // No cursor, or an empty one, adds nothing for this calendar.
                if(cur != null) {
                    if (cur.getCount() > 0) {
                        while (cur.moveToNext()) {
                            eventIds.add(cur.getInt(0));
                            nameOfEvent.add(cur.getString(2));
                            startDates.add(cur.getLong(3));
                            endDates.add(cur.getLong(4));
                            descriptions.add(cur.getString(8));
                        }
                    }
                    cur.close();
                }
            }
        }
    }

    /**
     * Builds the nightly mute window from the start and end preferences (defaults 23:00 and
     * 06:30). Each value must hold hours and minutes split by a colon, or parseInt or the split
     * index throws.
     */
    public static void addDoNotDisturbMutes(Context context) {
        // Removal runs before the enabled check, so calling this with the mode turned off clears
        // the alarms.
        removeDoNotDisturbMutes(context);

        String strStartTime = Helper.getPrefString(context, Constants.PREF_NAME_DO_NOT_DISTURB_START, "23:00");
        String strEndTime = Helper.getPrefString(context, Constants.PREF_NAME_DO_NOT_DISTURB_END, "06:30");

        int startHour = Integer.parseInt(strStartTime.split(":")[0]);
        int startMinute = Integer.parseInt(strStartTime.split(":")[1]);

        int endHour = Integer.parseInt(strEndTime.split(":")[0]);
        int endMinute = Integer.parseInt(strEndTime.split(":")[1]);

        Intent onIntent = new Intent("com.lannotec.rdmute.TOGGLE_DND_MUTE");
        Intent offIntent = new Intent("com.lannotec.rdmute.TOGGLE_DND_UNMUTE");

        if(!Helper.getPrefBoolean(context, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false))
        {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null)
        {
            return;
        }

        List<Long> startTimes = new ArrayList<>();
        List<Long> endTimes = new ArrayList<>();

        // Both calendars start at the current time and step one minute at a time, so each first
        // match is the next occurrence after now, within 1440 steps.
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        // Counts start and end matches together; stops after two matches in total.
        int foundCount = 0;

        // Each time recurs only every 1440 steps, and the other time is found within 1440, so each
        // list normally ends with one entry. Example at 02:00 with 23:00 and 06:30: the end
        // matches on step 270 and the start on step 1260, giving start 23:00 today and end 06:30
        // today.
        while (foundCount < 2) {
            startCal.add(Calendar.MINUTE, 1);
            if(startCal.get(Calendar.HOUR_OF_DAY) == startHour &&
                    startCal.get(Calendar.MINUTE) == startMinute)
            {
                startTimes.add(startCal.getTimeInMillis());
                foundCount++;
            }

            endCal.add(Calendar.MINUTE, 1);
            if(endCal.get(Calendar.HOUR_OF_DAY) == endHour &&
                    endCal.get(Calendar.MINUTE) == endMinute)
            {
                endTimes.add(endCal.getTimeInMillis());
                foundCount++;
            }
        }

        // An upcoming end before the upcoming start means now lies inside the window, so the mute
        // starts now. In the 02:00 example, 06:30 precedes 23:00, so muting begins at once and
        // ends at 06:30. At 22:00, 23:00 precedes 06:30 tomorrow, so nothing changes.
        if(endTimes.get(0) > Calendar.getInstance().getTimeInMillis()) {
            if (startTimes.get(0) > endTimes.get(0)) {
                startTimes.set(0, Calendar.getInstance().getTimeInMillis());
            }
        }

        // Codes from 8800 tag mute alarms and codes from 8900 tag unmute alarms;
        // removeDoNotDisturbMutes rebuilds the codes and actions for the first pair.
        int startRequestCode = 8800;
        int endRequestCode = 8900;

        for (int i = 0; i < startTimes.size(); i++) {
            PendingIntent pendingOnIntent = PendingIntent.getBroadcast(context, startRequestCode++, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RTC_WAKEUP takes wall-clock millis and wakes the device; from M on,
                // setExactAndAllowWhileIdle also lets the alarm fire while the device is idle.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTimes.get(i), pendingOnIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTimes.get(i), pendingOnIntent);
            }

            PendingIntent pendingOffIntent = PendingIntent.getBroadcast(context, endRequestCode++, offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimes.get(i), pendingOffIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, endTimes.get(i), pendingOffIntent);
            }
        }
    }

    /**
     * Cancels the mute and unmute broadcasts under request codes 8800 and 8900 by rebuilding the
     * same action and code pairs.
     */
    public static void removeDoNotDisturbMutes(Context context) {
        Intent onIntent = new Intent("com.lannotec.rdmute.TOGGLE_DND_MUTE");
        Intent offIntent = new Intent("com.lannotec.rdmute.TOGGLE_DND_UNMUTE");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int startRequestCode = 8800;
        int endRequestCode = 8900;

        for (int i = 0; i < 1; i++) {
            PendingIntent onPendingIntent = PendingIntent.getBroadcast(context, startRequestCode++, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // When nothing was scheduled, getBroadcast creates a fresh PendingIntent, and
            // cancelling it has no other effect.
            onPendingIntent.cancel();
            if (alarmManager != null) {
                alarmManager.cancel(onPendingIntent);
            }

            PendingIntent offPendingIntent = PendingIntent.getBroadcast(context, endRequestCode++, offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            offPendingIntent.cancel();
            if (alarmManager != null) {
                alarmManager.cancel(offPendingIntent);
            }
        }
    }

    /**
     * Clears the existing calendar alarms. If calendar mode is on, it rereads the events, sets a
     * mute alarm for each event whose start can come before its end, and sets an unmute alarm at
     * every event end.
     */
    public static void addCalendarModeMutes(Context context) {
        removeCalendarModeMutes(context);

        //Calendar mode disabled
        if(!Helper.getPrefBoolean(context, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false))
        {
            return;
        }

        // Refreshes the shared lists, so the loops below see only the events this read returns.
        readCalendarEvents(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null)
        {
            return;
        }

        Intent onIntent = new Intent("com.lannotec.rdmute.TOGGLE_CALENDAR_MUTE");
        Intent offIntent = new Intent("com.lannotec.rdmute.TOGGLE_CALENDAR_UNMUTE");

        if (!startDates.isEmpty() && !endDates.isEmpty()) {
            for (int i = 0; i < startDates.size(); i++) {
                // A start already in the past moves to five seconds from now, so muting begins at
                // once. Example: an event from 09:00 to 10:00 read at 09:30 gets its mute alarm at
                // 09:30:05.
                Long alternateStartTime = startDates.get(i);
                if(alternateStartTime < Calendar.getInstance().getTimeInMillis()) {
                    alternateStartTime = Calendar.getInstance().getTimeInMillis() + 5000;
                }
                // When the adjusted start is not before the end, the mute is skipped and only the
                // unmute alarm remains.
                if(alternateStartTime < endDates.get(i)) {
                    // The request code is the digit 1 followed by the event id, so event 42 gives
                    // 142, while its unmute uses 2 to give 242. Start and end codes therefore
                    // differ by their leading digit.
                    PendingIntent onPendingIntent =
                            PendingIntent.getBroadcast(context, Integer.parseInt(String.format(Locale.getDefault(), "%1$d%2$d", 1, eventIds.get(i))), onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alternateStartTime, onPendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alternateStartTime, onPendingIntent);
                    }
                }
            }
        }
        // Unmute alarms are set for every event read, including events whose mute was skipped.
        if(!endDates.isEmpty()) {
            for (int i = 0; i < endDates.size(); i++) {
                PendingIntent offPendingIntent =
                        PendingIntent.getBroadcast(context, Integer.parseInt(String.format(Locale.getDefault(), "%1$d%2$d", 2, eventIds.get(i))), offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endDates.get(i), offPendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, endDates.get(i), offPendingIntent);
                }
            }
        }
    }

    /**
     * Cancels by the event ids in the shared lists, rereading the calendar only when a list is
     * empty. Only ids currently in the lists are cancelled.
     */
    public static void removeCalendarModeMutes(Context context) {
        if (startDates.isEmpty() || endDates.isEmpty()) {
            readCalendarEvents(context);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent onIntent = new Intent("com.lannotec.rdmute.TOGGLE_CALENDAR_MUTE");
        Intent offIntent = new Intent("com.lannotec.rdmute.TOGGLE_CALENDAR_UNMUTE");

        if(!startDates.isEmpty()) {
            for (int i = 0; i < startDates.size(); i++) {
                PendingIntent onPendingIntent =
                        PendingIntent.getBroadcast(context,  Integer.parseInt(String.format(Locale.getDefault(), "%1$d%2$d", 1, eventIds.get(i))), onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Same code and action as in addCalendarModeMutes, so getBroadcast returns the
                // matching PendingIntent.
                onPendingIntent.cancel();
                if (alarmManager != null) {
                    alarmManager.cancel(onPendingIntent);
                }
            }
        }
        if(!endDates.isEmpty()) {
            for (int i = 0; i < endDates.size(); i++) {
                PendingIntent offPendingIntent =
                        PendingIntent.getBroadcast(context, Integer.parseInt(String.format(Locale.getDefault(), "%1$d%2$d", 2, eventIds.get(i))), offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                offPendingIntent.cancel();
                if (alarmManager != null) {
                    alarmManager.cancel(offPendingIntent);
                }
            }
        }
    }

    /**
     * Returns whether the call log holds an unread missed call from exactly this number. It
     * returns true when READ_CALL_LOG is not granted or the query gives no cursor; only an empty
     * result gives false.
     */
    public static boolean isMissedCall(Context context, String incomingNumber) {
        Uri contacts = CallLog.Calls.CONTENT_URI;

        // The three placeholders are TYPE equal to the missed type, IS_READ equal to 0, and NUMBER
        // equal to incomingNumber exactly as given, with no number normalisation.
        String where = new StringBuilder()
                .append(CallLog.Calls.TYPE).append("=?")
                .append(" AND ").append(CallLog.Calls.IS_READ).append("=?")
                .append(" AND ").append(CallLog.Calls.NUMBER).append("=?")
                .toString();

        String[] proj = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE};
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        Cursor calls = context.getContentResolver().query(
                contacts,
                proj,
                where,
                new String[]{
                        String.valueOf(CallLog.Calls.MISSED_TYPE),
                        "0",
                        incomingNumber},
                CallLog.Calls.DATE + " DESC");

        if (calls != null) {
            // Only the row count is used, so the projection and the DATE ordering do not change
            // the answer.
            int count = calls.getCount();
            calls.close();
            if (count < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the Helper.getMD5String value for the last number that passed the earlier checks; it
     * lasts only as long as the process, unlike the history kept in preferences.
     */
    private static String lastPhoneNumberForSMS = "";

    /**
     * Sends message to incomingNumber only if every guard below passes, and any failed guard
     * returns without notice. Preference checks come first, then the throttles, the prefix filter
     * and the six-hour history.
     */
    public static void sendSMS(Context context, final String incomingNumber, String message) {
        //Premium only
        if(!Helper.isPremiumUser(context)) {
            return;
        }
        //Disable with flag
        if(!Helper.getPrefBoolean(context, Constants.PREF_NAME_IS_SEND_SMS, false)) {
            return;
        }

        //Disable SMS whilst roaming
        if(!Helper.getPrefBoolean(context, Constants.PREF_NAME_SEND_SMS_WHILE_ROAMING, false)) {
            if(Helper.isRoaming(context)) {
                return;
            }
        }

        //Check if number is on the exception list
        if(ExceptionListContract.isRegisteredPhone(context, incomingNumber)) {
            return;
        }

        //Check if SMS has been already sent in the last 2 minutes
        if(Helper.getPrefLong(context, Constants.SMS_LAST_WHEN, 0) > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {
            return;
        }
        // A repeat of the previous number stops here. The value is stored before the filter
        // checks, so a number the filter then rejects still counts as the last one.
        if(lastPhoneNumberForSMS.equals(Helper.getMD5String(context, incomingNumber))) {
            return;
        }
        lastPhoneNumberForSMS = Helper.getMD5String(context, incomingNumber);

        //Check if SMS filter applies
        Gson gson = new Gson();
        String savedSmsFiltersJson = Helper.getPrefString(context, Constants.SMS_FILTERS, "");
        // With nothing saved, the default empty string makes Gson return null, which allows
        // sending to every number.
        SmsFilters smsFilters = gson.fromJson(savedSmsFiltersJson, SmsFilters.class);

        boolean canSend = false;
        if(smsFilters != null) {
            // A saved filter list admits only numbers that start with one of its prefixes; for
            // example, prefix 07 admits 0712 but not 0812.
            for (SmsFilter smsFilter : smsFilters.getPhoneNumbers()) {
                if (incomingNumber.startsWith(smsFilter.getPhoneNumber())) {
                    canSend = true;
                    break;
                }
            }
        } else {
            canSend = true;
        }

        if(!canSend) {
            return;
        }

        //Read sent list
        String savedSentNumbersJson = Helper.getPrefString(context, Constants.SENT_PHONE_NUMBERS, "");
        // Entries hold the hashed number and a GMT time in millis; the hash must be made the same
        // way as the one stored below for the comparison to match.
        SentPhoneNumbers sentNumbers = gson.fromJson(savedSentNumbersJson, SentPhoneNumbers.class);

        //Check not sent in last 6 hours
        if(sentNumbers != null) {
            List<SentPhoneNumber> sentPhoneNumbers = sentNumbers.getPhoneNumbers();

            // Sorted with SortByWhen, but the check below returns on any match, so the order does
            // not change which numbers are blocked.
            Collections.sort(sentPhoneNumbers, new SortByWhen());

            for(Iterator<SentPhoneNumber> number = sentPhoneNumbers.iterator(); number.hasNext();)
            {
                SentPhoneNumber sentPhoneNumber = number.next();
                // Blocks the number if any entry with its hash is newer than six hours, that is
                // 21600000 ms.
                if(sentPhoneNumber.getPhoneNumber().equals(Helper.getMD5String(context, incomingNumber)) &&
                        sentPhoneNumber.getWhenUTC() > Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() - 6 * 60 * 60 * 1000) {
                    return;
                }
            }
        } else {
            sentNumbers = new SentPhoneNumbers();
        }

        // Without SEND_SMS, nothing is sent or recorded.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            try
            {
                // The history entry is saved before sending, so a send that throws still counts
                // toward the six-hour check, while SMS_LAST_WHEN is updated only after a send
                // returns.
                SentPhoneNumber sentNumber = new SentPhoneNumber();
                sentNumber.setPhoneNumber(Helper.getMD5String(context, incomingNumber));
                sentNumber.setWhenUTC(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
                List<SentPhoneNumber> sentNumberlist = new ArrayList<>();
                // Falls back to a new list when the stored object has none.
                if(sentNumbers.getPhoneNumbers() != null) {
                    sentNumberlist = sentNumbers.getPhoneNumbers();
                }
                sentNumberlist.add(sentNumber);
                sentNumbers.setPhoneNumbers(sentNumberlist);
                Helper.putPrefString(context, Constants.SENT_PHONE_NUMBERS, gson.toJson(sentNumbers));

                // No sent or delivery intents are passed, so the outcome of the send is not
                // reported back.
                SmsManager.getDefault().sendTextMessage(incomingNumber, null, message, null, null);
                Helper.putPrefLong(context, Constants.SMS_LAST_WHEN, Calendar.getInstance().getTimeInMillis());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
