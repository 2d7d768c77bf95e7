/*
 * Holds the string keys under which settings and internal state are saved in the app's default
 * SharedPreferences through Helper, along with mode identifiers, a broadcast action, an intent
 * extra name and in-app product ids. Each key's text is what gets persisted, so changing a value
 * loses anything earlier runs stored under the old text. The helpers below read these constants:
 * MuteHelper keeps its mute state here, NotificationHelper checks the notification setting,
 * ExceptionListContract loads the exception list, and Helper stores its per-install id and the
 * premium flag.
 */
package com.lannotec.rdmute.helper;

public class Constants {


    // MAIN PREFERENCES ---------------------------------------------------------------------------
    public static final String PREF_NAME_MUTE_ALL = "PREF_NAME_MUTE_ALL";
    public static final String PREF_NAME_USE_LED_FLASH = "PREF_NAME_USE_LED_FLASH";
    public static final String PREF_NAME_ONLY_FOR_CALLS = "PREF_NAME_ONLY_FOR_CALLS";
    public static final String PREF_NAME_SEND_SMS_WHILE_ROAMING = "PREF_NAME_SEND_SMS_WHILE_ROAMING";
    /**
     * NotificationHelper reads this with a default of true, so service notifications are posted
     * until the user turns them off; when false, the build methods create the notification but
     * never post it.
     */
    public static final String PREF_NAME_SHOW_SERVICE_NOTIFICATIONS = "PREF_NAME_SHOW_SERVICE_NOTIFICATIONS";
    // --------------------------------------------------------------------------------------------

    // INTERNAL PREFERENCES -----------------------------------------------------------------------
    public static final String PREF_NAME_MUTE_PROVIDER = "PREF_NAME_MUTE_PROVIDER";
    /**
     * MuteHelper.mutePhone sets this to true only after it has acted on a ringer in normal mode,
     * and unMutePhone clears it; unMutePhone returns at once while it is false, so the app only
     * restores a ringer that it changed itself.
     */
    public static final String PREF_NAME_DEVICE_IS_MUTED = "PREF_NAME_DEVICE_IS_MUTED";
    public static final String PREF_NAME_DEVICE_IS_UNMUTED_BY_LOGIC = "PREF_NAME_DEVICE_IS_UNMUTED_BY_LOGIC";
    public static final String PREF_NAME_JEDI_MODE_ENABLED = "PREF_NAME_JEDI_MODE_ENABLED";
    /**
     * When true, MuteHelper.mutePhone returns before looking at the ringer at all; it is read with
     * a default of false.
     */
    public static final String PREF_NAME_IS_MUTED_BY_HUMAN = "PREF_NAME_IS_MUTED_BY_HUMAN";
    public static final String PREF_NAME_CALENDAR_MODE_ENABLED = "PREF_NAME_CALENDAR_MODE_ENABLED";
    public static final String PREF_NAME_RD_MUTE_IS_ENABLED = "PREF_NAME_RD_MUTE_IS_ENABLED";
    public static final String PREF_NAME_RD_MUTE_IS_RUNNING = "PREF_NAME_RD_MUTE_IS_RUNNING";
    /**
     * Helper.isPremiumUser reads this with a default of false, so a missing entry counts as not
     * purchased.
     */
    public static final String PREF_NAME_PREMIUM_IS_PURCHASED = "PREF_NAME_PREMIUM_IS_PURCHASED";
    public static final String PREF_NAME_IS_READ_CONTACTS_MESSAGE_SHOW = "PREF_NAME_IS_READ_CONTACTS_MESSAGE_SHOW";
    // --------------------------------------------------------------------------------------------

    // EXCEPTIONS PREFERENCES ---------------------------------------------------------------------
    // Storing EXCEPTION_LIST will be stored as serialized objects(Gson)
    public static final String PREF_NAME_EXCEPTION_LIST = "PREF_NAME_EXCEPTION_LIST";
    public static final String PREF_NAME_EXCEPTION_RINGTONE = "PREF_NAME_EXCEPTION_RINGTONE";
    // --------------------------------------------------------------------------------------------

    // SMS PREFERENCES ----------------------------------------------------------------------------
    public static final String PREF_NAME_IS_SEND_SMS = "PREF_NAME_IS_SEND_SMS";
    public static final String PREF_NAME_SMS_TEXT = "PREF_NAME_SMS_TEXT";
    public static final String PREF_NAME_IS_SMS_MESSAGE_SHOW = "PREF_NAME_IS_SMS_MESSAGE_SHOW";
    // --------------------------------------------------------------------------------------------

    // CALENDAR PREFERENCES -----------------------------------------------------------------------
    public static final String PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED = "PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED";
    public static final String PREF_NAME_DO_NOT_DISTURB_START = "PREF_NAME_DO_NOT_DISTURB_START";
    public static final String PREF_NAME_DO_NOT_DISTURB_END = "PREF_NAME_DO_NOT_DISTURB_END";
    // --------------------------------------------------------------------------------------------

    //  TIMER MODE PREFERENCES --------------------------------------------------------------------
    public static final String PREF_NAME_TIMER_MODE_START_TIME = "PREF_NAME_TIMER_MODE_START_TIME";
    public static final String PREF_NAME_MUTE_TIMER_MILLIS = "PREF_NAME_MUTE_TIMER_MILLIS";
    /**
     * This is the same 60000 ms value as the floor in
     * Helper.millisecondsToFormatedStringForWidget, so the default timer is shown there as exactly
     * one minute, the smallest value the widget can show.
     */
    public static final long MUTE_TIMER_MILLIS_DEFAULT = 60000; // 1 minute
    // --------------------------------------------------------------------------------------------

    // OTHER VALUES
    public static final String RUUID = "RUUID";
    public static final String SMS_FILTERS = "SMS_FILTERS";
    public static final String SMS_LAST_WHEN = "SMS_LAST_WHEN";
    public static final String SENT_PHONE_NUMBERS = "SENT_PHONE_NUMBERS";


    // RD MUTE MODE PROVODERS
    public static final String MUTE_PROVIDER_ORIENTATION = "MUTE_PROVIDER_ORIENTATION";
    public static final String MUTE_PROVIDER_CALENDAR_MODE = "MUTE_PROVIDER_CALENDAR_MODE";
    public static final String MUTE_PROVIDER_JEDI_MODE = "MUTE_PROVIDER_JEDI_MODE";
    public static final String MUTE_PROVIDER_DO_NOT_DISTURB_MODE = "MUTE_PROVIDER_DO_NOT_DISTURB_MODE";
    /**
     * Unlike the other provider ids, the stored text starts with EVENT_ rather than MUTE_. Any
     * code that matches provider values must therefore use this constant, not a literal built from
     * the constant's name.
     */
    public static final String MUTE_PROVIDER_TIMER_MODE = "EVENT_PROVIDER_TIMER_MODE";

    // MESAGE PASSING

    public final static String MESSAGE_EVENT_TIMER_MODE_CANCEL = "MESSAGE_EVENT_TIMER_MODE_CANCEL";

    // Notification extras

    public final static String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";


    // RD Marketplace information
    public final static String RC_BUY_PREMIUM_TITLE = "RC_BUY_PREMIUM_TITLE";
    public final static String RC_BUY_PREMIUM_SUMMARY = "RC_BUY_PREMIUM_SUMMARY";
    /**
     * The stored key drops the RC_ prefix of the constant's name, so lookups must go through this
     * constant.
     */
    public final static String RC_INAPP_PRODUCTS = "INAPP_PRODUCTS";
    public final static String PREF_NAME_PREMIUM_PURCHASE_TOKEN = "PREF_NAME_PREMIUM_PURCHASE_TOKEN";

    /**
     * The three product ids below are compared as exact strings, so their values must stay as
     * written even though they do not follow the constant names.
     */
    public final static String SKU_PREMIUM = "rdmute_premium";
    public final static String SKU_PREMIUM_YEARLY = "rd_mute_premium_yearly_subscr";
    public final static String SKU_PREMIUM_YEARLY_01 = "rd_mute_premium_yearly_subscr_01";


}
