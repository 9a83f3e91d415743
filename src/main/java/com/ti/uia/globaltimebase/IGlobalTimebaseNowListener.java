package com.ti.uia.globaltimebase;

/**
 * Receives the now-changed events of the sessions it registers with.
 */
public interface IGlobalTimebaseNowListener {
    /**
     * Called after the global now of the session has changed.
     * @param session the session whose now changed.
     */
    void onTimebaseNowChanged(ISession session);
}
