/*
 * Wrapper holding one list of SentPhoneNumber entries; the list stays null until it is set.
 */
package com.lannotec.rdmute.data;

import java.util.List;

public class SentPhoneNumbers {
    private List<SentPhoneNumber> phoneNumbers;

    public List<SentPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<SentPhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
