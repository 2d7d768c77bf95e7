/*
 * Immutable holder for one text message passed between components.
 */
package com.lannotec.rdmute.messages;

public class MessageEvent {

    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

}
