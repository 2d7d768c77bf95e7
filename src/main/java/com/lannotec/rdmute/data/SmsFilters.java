/*
 * Wrapper holding one list of SmsFilter entries in a field named phoneNumbers.
 */
package com.lannotec.rdmute.data;

import java.util.List;

public class SmsFilters {
    private List<SmsFilter> phoneNumbers;

    public List<SmsFilter> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<SmsFilter> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
