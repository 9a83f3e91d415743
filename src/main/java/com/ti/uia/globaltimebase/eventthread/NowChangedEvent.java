/*
 * Event-queue item that, when raised, makes its owning Session notify its registered now-changed
 * listeners.
 */
package com.ti.uia.globaltimebase.eventthread;

import com.ti.uia.globaltimebase.session.Session;

public class NowChangedEvent implements IEventHandlerThreadItem {
    private Session owner;

    public NowChangedEvent(Session owner) {
        this.owner = owner;
    }

    @Override
    public void raise() {
        owner.fireNowChangedEvent();
    }
}
