package com.ti.uia.globaltimebase;

/**
 * Thrown when sessions cannot be joined as asked.
 */
public class InvalidSessionConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSessionConfigurationException(String message) {
        super(message);
    }
}
