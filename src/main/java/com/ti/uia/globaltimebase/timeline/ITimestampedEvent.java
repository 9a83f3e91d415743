package com.ti.uia.globaltimebase.timeline;

/**
 * An event at a local tick count, ordered by that count and then by its sequence number.
 */
public interface ITimestampedEvent extends Comparable<ITimestampedEvent>
{
    Object getTag();

    void setTag(Object value);

    long getSequenceNumber();

    long getLocalTickCount();
}
