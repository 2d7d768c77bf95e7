/*
 * Static utilities shared by the other helpers: typed read, write and remove wrappers over the
 * default SharedPreferences, duration formatting for the app and for a widget, an MD5 token salted
 * with a random id per install, loading of contact thumbnails, roaming detection and the premium
 * flag. Each preference call opens the default shared preferences for the Context it is given.
 * Writes use apply(), so later reads in the same process see the new value at once while the disk
 * write happens in the background. getMD5String and isPremiumUser are built on these preference
 * wrappers.
 */
package com.lannotec.rdmute.helper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lannotec.rdmute.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Helper {

    /**
     * Sends an implicit broadcast that carries only the action string, with no extras and no
     * target component.
     */
    public static void sendBroadcast(Context context, String event) {
        Intent intent = new Intent();
        intent.setAction(event);
        context.sendBroadcast(intent);
    }

    public static String clearPhoneNumber(String phoneNumber) {
        // Removes every non-digit character, so "+1 (555) 123-4567" becomes "15551234567"; a null
        // argument throws a NullPointerException.
        return phoneNumber.replaceAll("[\\D]", "");
    }

    public static String getPrefString(Context context, String property, String defaultValue) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString(property, defaultValue);
    }

    public static void putPrefString(Context context, String property, String value) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(property, value);
        editor.apply();
    }

    public static boolean getPrefBoolean(Context context, String property, boolean defaultValue) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean(property, defaultValue);
    }

    public static void putPrefBoolean(Context context, String property, boolean value) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(property, value);
        editor.apply();
    }

    public static int getPrefInt(Context context, String property, int defaultValue) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getInt(property, defaultValue);
    }

    public static void putPrefInt(Context context, String property, int value) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(property, value);
        editor.apply();
    }

    /**
     * The primitive read is boxed on return, so the Long that comes back is never null.
     */
    public static Long getPrefLong(Context context, String property, long defaultValue) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getLong(property, defaultValue);
    }

    public static void putPrefLong(Context context, String property, long value) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(property, value);
        editor.apply();
    }

    public static void removePreferences(Context context, String property) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(property);
        editor.apply();
    }

    /**
     * Each unit is taken from the full total and then reduced modulo the next larger unit. For
     * example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds. Hours are
     * taken modulo 24, so 25 hours is shown as 1.
     */
    public static String millisecondsToFormatedString(Context context, long milisElapsed) {

        long hours = TimeUnit.MILLISECONDS.toHours(milisElapsed);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milisElapsed);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milisElapsed);

        // The largest non-zero unit picks the format string: 45,000 ms has zero hours and zero
        // minutes, so the seconds format is used with 45.
        if (hours > 0) {

            return String.format(Locale.getDefault(), context.getString(R.string.str_format_hours),
                    hours % 24, minutes % 60, seconds % 60);

        } else if (minutes > 0) {

            return String.format(Locale.getDefault(), context.getString(R.string.str_format_minutes),
                    minutes % 60, seconds % 60);

        } else {

            return String.format(Locale.getDefault(), context.getString(R.string.str_format_seconds),
                    seconds % 60);

        }

    }

    /**
     * Produces whole-minute text for the widget; durations are rounded up and never shown below
     * one minute.
     */
    public static String millisecondsToFormatedStringForWidget(Context context, long milisElapsed) {

        // values below 1 minute -> 1 minute
        milisElapsed = milisElapsed < 60000 ? 60000 : milisElapsed;

        // whole seconds, rounded up to whole minutes
        double minutesElapsed = Math.ceil(milisElapsed / 1000 / 60.0);

        String output;
        // For example, 61,500 ms becomes 61 whole seconds, and 61 / 60.0 rounds up to 2, so the
        // minutes format shows 2. 3,600,001 ms becomes 3600 seconds, which is exactly 60.0
        // minutes, so the hours path is taken.
        if (minutesElapsed >= 60) {

            output = String.format(Locale.getDefault(), context.getString(R.string.str_widget_format_hours),
                    Double.valueOf(minutesElapsed).longValue() / 60, Double.valueOf((minutesElapsed % 60)).longValue());

            // An exact number of hours uses the short hours format with no minutes part, so 120
            // minutes is shown as 2.
            if ((minutesElapsed % 60) <= 0) {
                output = String.format(Locale.getDefault(), context.getString(R.string.str_widget_format_hours_short),
                        Double.valueOf(minutesElapsed).longValue() / 60);
            }

        } else {

            output = String.format(Locale.getDefault(), context.getString(R.string.str_widget_format_minutes),
                    (Double.valueOf(minutesElapsed)).longValue());
        }

        return output;
    }

    /**
     * Returns the lowercase hex MD5 of params followed by the per-install UUID, so equal params
     * give the same token on one install but different tokens on another.
     */
    public static String getMD5String(Context context, String params) {

        String ruuid = Helper.getPrefString(context, Constants.RUUID, "");

        // The UUID is created and stored on first use and is then read back from preferences, so
        // the same value is used whether it was just made or already existed.
        if (ruuid.isEmpty()) {

            Helper.putPrefString(context, Constants.RUUID, UUID.randomUUID().toString());
        }

        // This re-read works right after a first write because apply() updates the in-memory
        // preferences immediately.
        ruuid = Helper.getPrefString(context, Constants.RUUID, "");

        String precondition = params + ruuid;

        MessageDigest digest = null;

        try {

            digest = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // getBytes() encodes with the platform's default charset.
        digest.update(precondition.getBytes());
        // BigInteger with signum 1 treats the digest as unsigned, and toString(16) drops leading
        // zeros, which the loop below restores. For example, a digest beginning with byte 0x0a
        // prints as 31 characters and gets one "0" prepended.
        String encToken = new BigInteger(1, digest.digest()).toString(16);

        while (encToken.length() < 32) { // MD5 hex strings are 32 characters long
            encToken = "0" + encToken;
        }

        return encToken;
    }

    /**
     * Returns null for null or empty input, when READ_CONTACTS is not granted, when the URI cannot
     * be opened, or when the data cannot be decoded as an image.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, String photoData) {

        if (photoData == null) {
            return null;
        }

        if (photoData.isEmpty()) {
            return null;
        }

        // If we do not have permission, return null
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            return null;

        }

        AssetFileDescriptor afd = null;
        // Creates an asset file descriptor for the thumbnail file.

        Bitmap loadedImage = null;


        try {

            Uri thumbUri = Uri.parse(photoData);

            // Creates a holder for the URI.
            afd = context.getContentResolver().
                    openAssetFileDescriptor(thumbUri, "r");

            if (afd != null) {

                FileDescriptor fileDescriptor = afd.getFileDescriptor();

                if (fileDescriptor != null) {
                    loadedImage = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
                }

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {

            // Closing in finally releases the descriptor whether decoding succeeded or
            // FileNotFoundException was thrown.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return loadedImage;
    }

    /**
     * Answers true whenever it cannot tell: when READ_PHONE_STATE is not granted, when the
     * subscription list is null or empty, or when no TelephonyManager is available.
     */
    public static boolean isRoaming(Context context) {

        TelephonyManager tm = null;

        // If we do not have permission, return true
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return true;

        }

        // On API 22 and later, roaming is checked per subscription; older devices ask
        // TelephonyManager about the single network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            List<SubscriptionInfo> subInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();

            if (subInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : subInfoList) {
                    // only the first active subscription is checked
                    return SubscriptionManager.from(context).isNetworkRoaming(subscriptionInfo.getSubscriptionId());
                }
            } else {
                return true;
            }

        } else {

            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.isNetworkRoaming();
            }
        }

        return true;

    }

    public static boolean isPremiumUser(Context context) {

        return Helper.getPrefBoolean(context,
                Constants.PREF_NAME_PREMIUM_IS_PURCHASED, false);

    }
}
