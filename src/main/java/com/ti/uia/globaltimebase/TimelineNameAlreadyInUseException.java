package com.ti.uia.globaltimebase;

/**
 * Thrown when a timeline name is already in use in its timebase.
 */
public class TimelineNameAlreadyInUseException extends Exception {
    private static final long serialVersionUID = 1L;

    public TimelineNameAlreadyInUseException(String message) {
        super(message);
    }
}
