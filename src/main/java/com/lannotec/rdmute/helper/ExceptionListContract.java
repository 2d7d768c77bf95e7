/*
 * Decides whether a phone number is on the user's exception list, which is stored as a Gson JSON
 * array of Exception objects under PREF_NAME_EXCEPTION_LIST.
 */
package com.lannotec.rdmute.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannotec.rdmute.data.Exception;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

public final class ExceptionListContract {

    private static String TAG = "EXCEPTION LIST CONTRACT";

    public static boolean isRegisteredPhone(Context context, String phoneNumber) {

        // A stored number also matches when it differs from the caller's number
        // by fewer than 4 remaining characters

        boolean isException = false;
        String exceptionsJSON = Helper.getPrefString(context, Constants.PREF_NAME_EXCEPTION_LIST, "");
        Type type = new TypeToken<List<Exception>>() {
        }.getType();
        // If the parse yields null, for example when nothing is stored, the checks below are
        // skipped and the method returns false.
        List<Exception> listOfExceptions = new Gson().fromJson(exceptionsJSON, type);


        if (listOfExceptions != null) {
            if (listOfExceptions.size() > 0) {
                // The loop does not stop at a match, so every entry is checked and any single
                // match is enough to return true.
                for (Exception exception : listOfExceptions) {

                    if (Objects.equals(Helper.clearPhoneNumber(exception.getPhoneNumber()),
                            Helper.clearPhoneNumber(phoneNumber))) {
                        isException = true;
                    } else {
                        // The caller's digits are removed from the raw stored number and the
                        // remainder is measured. For example, stored "+15551234567" and caller
                        // "555-123-4567" clean to "15551234567" and "5551234567", which differ;
                        // removing "5551234567" from the stored text leaves "+1", whose length of
                        // 2 is under 4, so the number matches.
                        if (exception.getPhoneNumber().replace(Helper.clearPhoneNumber(phoneNumber), "").length() < 4) {
                            isException = true;
                        }
                    }
                }
            }
        }


        return isException;
    }


}
