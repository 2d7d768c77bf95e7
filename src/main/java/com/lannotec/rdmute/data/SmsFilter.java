package com.lannotec.rdmute.data;

/**
 * One number prefix of the SMS filter; a reply goes only to callers whose number starts with one.
 */
public class SmsFilter {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
