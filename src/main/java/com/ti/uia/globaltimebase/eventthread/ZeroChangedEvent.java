/*
 * Event-queue item that, when raised, makes its owning Session notify its registered zero-changed
 * listeners.
 */
package com.ti.uia.globaltimebase.eventthread;

import com.ti.uia.globaltimebase.session.Session;

public class ZeroChangedEvent implements IEventHandlerThreadItem {
    private Session owner;

    public ZeroChangedEvent(Session owner) {
        this.owner = owner;
    }

    @Override
    public void raise() {
        owner.fireZeroChangedEvent();
    }
}
