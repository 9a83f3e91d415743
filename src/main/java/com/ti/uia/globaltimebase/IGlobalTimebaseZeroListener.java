package com.ti.uia.globaltimebase;

/**
 * Receives the zero-changed events of the sessions it registers with.
 */
public interface IGlobalTimebaseZeroListener {
    /**
     * Called after the global zero of the session has changed.
     * @param session the session whose zero changed.
     */
    void onTimebaseZeroChanged(ISession session);
}
