package com.ti.uia.globaltimebase.eventthread;

import com.ti.uia.globaltimebase.session.IDisposable;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Owns one worker thread that raises queued items one at a time, in the order they were added.
 */
public class EventHandlerThread implements IDisposable {

    private final ConcurrentLinkedQueue<IEventHandlerThreadItem> eventQueue;

    public EventHandlerThread() {
        eventQueue = new ConcurrentLinkedQueue<IEventHandlerThreadItem>();
        // The thread starts in the constructor, so every instance has a live thread until cancel()
        // is called.
        eventHdlrThread = new EventQueueListener("MemoryServer.EventQueue", eventQueue);
        eventHdlrThread.start();
    }

    class EventQueueListener extends Thread {
        private final ConcurrentLinkedQueue<IEventHandlerThreadItem> eventQueue;

        public EventQueueListener(String name, ConcurrentLinkedQueue<IEventHandlerThreadItem> eventQueue) {
            super(name);

            this.eventQueue = eventQueue;
            setPriority(NORM_PRIORITY);
        }

        EventQueueListener(ConcurrentLinkedQueue<IEventHandlerThreadItem> q) {
            eventQueue = q;
        }

        @Override
        public void run() {
            try {
                // isCanceled is a plain field, so the interrupt from cancel() is what reliably
                // wakes a thread blocked in wait().
                while (!isCanceled()) {
                    // Drain the queue at a raised priority.
                    if (!eventQueue.isEmpty()) {
                        // Priority is raised only while draining and lowered before the thread
                        // waits again.
                        setPriority(NORM_PRIORITY + 2);
                        while (!eventQueue.isEmpty()) {
                            consume(eventQueue.remove());
                        }
                        setPriority(NORM_PRIORITY);
                    }
                    // Recheck the event queue for last-minute events. Call wait
                    // if there are no pending events.
                    synchronized (this) {
                        // The check and the wait share the listener's monitor with add(), so an
                        // item queued after the drain is seen here rather than missed.
                        if (eventQueue.isEmpty()) {
                            wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Interrupted by cancel()
            }
            // This calls the outer dispose(), which marks the handler disposed and drops any
            // pending items once the loop ends.
            dispose();
        }

        void consume(IEventHandlerThreadItem item) {
            // Call the Event handler objects to notify the
            // event listeners for each event.
            item.raise();
        }
    }

    // Add an event to the tail of the event handling queue.
    // and notify the eventHdlrThread that new event data has occurred.
    public void add(IEventHandlerThreadItem item) throws InterruptedException {
        // When there is no listener thread, items are silently dropped.
        if (eventHdlrThread != null) {
            synchronized (eventHdlrThread) {
                // An item that is already pending is not queued twice, so repeated raises of the
                // same object before it runs produce one callback.
                if (eventQueue.contains(item) == false) {
                    eventQueue.add(item);
                    eventHdlrThread.notify();
                }
            }

        }
    }

    // Clear the Event Queue
    public void clearEventList() {
        eventQueue.clear();
    }

    /***
     * @return the EventQueueListener
     */
    public EventQueueListener getThread() {
        return eventHdlrThread;
    }

    /**
     * The thread that takes events from the queue and raises them.
     */
    private EventQueueListener eventHdlrThread = null;

    public void cancel() {
        isCanceled = true;
        // The interrupt is sent only to a running thread; the flag alone then ends the loop at its
        // next check.
        if ((eventHdlrThread != null) && eventHdlrThread.isAlive()) {
            eventHdlrThread.interrupt();
        }
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    private boolean isCanceled = false;

    @Override
    public boolean isDisposed() {
        return isDisposed;
    }

    private volatile boolean isDisposed = false;

    @Override
    public synchronized void dispose() {
        // if already disposed...return
        if (isDisposed) {
            return;
        }
        isDisposed = true;

        // drop all pending events
        if (eventQueue != null) {
            eventQueue.clear();
        }
    }

}
