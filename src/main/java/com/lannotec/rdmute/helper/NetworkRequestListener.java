/*
 * Callback pair for a network request: output on success, message on a server error.
 */
package com.lannotec.rdmute.helper;

public interface NetworkRequestListener {

    void onCompleted(String output);

    void onServerError(String errorMessage);
}
