/*
 * Sorts SentPhoneNumber entries oldest first by UTC timestamp, and Long.compare avoids the
 * overflow that subtraction could cause.
 */
package com.lannotec.rdmute.helper;

import com.lannotec.rdmute.data.SentPhoneNumber;

import java.util.Comparator;

public class SortByWhen implements Comparator<SentPhoneNumber> {
    @Override
    public int compare(SentPhoneNumber a, SentPhoneNumber b) {
        return Long.compare(a.getWhenUTC(), b.getWhenUTC());
    }
}
