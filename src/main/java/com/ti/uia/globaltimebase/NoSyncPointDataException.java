package com.ti.uia.globaltimebase;

/**
 * Thrown when no correlation point data is available for a conversion.
 */
public class NoSyncPointDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSyncPointDataException(String message) {
        super(message);
    }
}
