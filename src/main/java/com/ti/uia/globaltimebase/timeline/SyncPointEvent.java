package com.ti.uia.globaltimebase.timeline;

/**
 * Represents the point in time a given TIMELINE was mapped to the GLOBALTIMELINE
 * timeline point.
 *
 */
public class SyncPointEvent implements ITimestampedEvent
{
    /**
     * Constructor.
     * @param sequenceNumber sequence number of the synchronization event.
     * @param localTickCount local timeline value of event.
     * @param globalTickCount global timeline value of event.
     * @param tag - tag value associated with the timeline.
     */
    public SyncPointEvent(long sequenceNumber, long localTickCount, long globalTickCount, Object tag)
    {
        this.sequenceNumber = sequenceNumber;
        this.localTickCount = localTickCount;
        this.globalTickCount = globalTickCount;
        this.tag = tag;
    }

    /**
     * Get the user specific data associated with the event.
     */
    @Override
    public Object getTag()
    {
        return this.tag;
    }

    /**
     * Set the user specific data associated with the event.
     * @param value user specific data.
     */
    @Override
    public void setTag(Object value)
    {
        this.tag = value;
    }

    private Object tag = null;
    /**
     * Only the tag can change after construction.
     */
    private long sequenceNumber;
    private long localTickCount;
    private long globalTickCount;

    @Override
    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    @Override
    public long getLocalTickCount()
    {
        return localTickCount;
    }

    public long getGlobalTickCount()
    {
        return globalTickCount;
    }

    public ClockSettings getLocalClockSettings()
    {
        return localClockSettings;
    }

    private ClockSettings localClockSettings = null;

    @Override
    public int compareTo(ITimestampedEvent e)
    {
        SyncPointEvent event = null;
        int retval = 0;
        if(e instanceof SyncPointEvent)
        {
            event = (SyncPointEvent)e;
            // This global comparison only decides the result when local tick counts and sequence
            // numbers are both equal. The order is local tick count, then sequence number, then
            // global tick count.
            if(getGlobalTickCount() > event.getGlobalTickCount())
            {
                retval = 1;
            }
            else if(getGlobalTickCount() < event.getGlobalTickCount())
            {
                retval = -1;
            }
        }

        // Example: local 5, sequence 2 sorts before local 5, sequence 3, whatever their global
        // counts.
        if(getLocalTickCount() > e.getLocalTickCount())
        {
            retval = 1;
        }
        else if(getLocalTickCount() < e.getLocalTickCount())
        {
            retval = -1;
        }
        else
        {
            if(getSequenceNumber() > e.getSequenceNumber())
            {
                retval = 1;
            }
            else if(getSequenceNumber() < e.getSequenceNumber())
            {
                retval = -1;
            }
        }

        return retval;
    }
}
