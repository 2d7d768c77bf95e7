/*
 * Value holder for a phone number and a nullable Long named whenUTC, each with a plain getter and
 * setter.
 */
package com.lannotec.rdmute.data;

public class SentPhoneNumber {
    private String phoneNumber;
    private Long whenUTC;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Long getWhenUTC() {
        return whenUTC;
    }

    public void setWhenUTC(Long whenUtc) {
        this.whenUTC = whenUtc;
    }
}
