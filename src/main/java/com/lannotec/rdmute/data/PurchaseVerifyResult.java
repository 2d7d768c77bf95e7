package com.lannotec.rdmute.data;

/**
 * The purchase-verify server's JSON answer: whether the sent purchase token is valid.
 */
public class PurchaseVerifyResult {
    private boolean isValid;

    public boolean isValid() {
        return isValid;
    }
}
