/*
 * Immutable timer-mode event; the receivers here always post it with max and progress set to 0, so
 * only message and isActive tell a start from an end.
 */
package com.lannotec.rdmute.messages;

public class TimerMuteMessage {

    public final String message;
    public final long max;
    public final long progress;
    public final boolean isActive;

    public TimerMuteMessage(String message, long max, long progress, boolean isActive) {
        this.message = message;
        this.isActive = isActive;
        this.max = max;
        this.progress = progress;
    }

}
