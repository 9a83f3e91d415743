package com.ti.uia.globaltimebase.eventthread;

/**
 * An event that the EventHandlerThread raises on its own thread.
 */
public interface IEventHandlerThreadItem {
    void raise();
}
