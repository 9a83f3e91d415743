package com.ti.uia.globaltimebase.timeline;

/**
 * One clock segment of a timeline: a tick rate, anchored at the segment's first sync point.
 */
public class ClockSettings
{
    /**
     * ClockTimeline that holds the settings.
     */
    public ClockTimeline owner;

    private double ticksPerSecond;
    private long cyclesPerTick;

    private SyncPointEvent firstSyncPointEvent = null;
    private SyncPointEvent lastSyncPointEvent = null;

    /**
     * Time of the first sync point, in seconds from local tick 0 of the timeline.
     */
    private double firstSyncPointTimeInSeconds = 0.0;

    /**
     * Constructor.
     * @param owner ClockTimeline that holds the settings, or null until one does.
     * @param clockFormat what the clock counts.
     * @param ticksPerSecond ticks per second of the clock.
     * @param cyclesPerTick clock cycles per tick.
     * @param isGlobal true if the settings belong to a global timeline.
     */
    public ClockSettings(ClockTimeline owner, EnumClockFormat clockFormat, double ticksPerSecond,
                         long cyclesPerTick, boolean isGlobal)
    {
        this.owner = owner;
        this.ticksPerSecond = ticksPerSecond;
        this.cyclesPerTick = cyclesPerTick;
    }

    public double getTicksPerSecond()
    {
        return ticksPerSecond;
    }

    public long getCyclesPerTick()
    {
        return cyclesPerTick;
    }

    public double getCyclesPerSecond()
    {
        return ticksPerSecond * cyclesPerTick;
    }

    public SyncPointEvent getFirstSyncPointEvent()
    {
        return firstSyncPointEvent;
    }

    /**
     * Anchor the segment at its first sync point, and work out that point's time in its owner.
     * @param event first sync point of the segment.
     */
    public void setFirstSyncPointEvent(SyncPointEvent event)
    {
        firstSyncPointEvent = event;
        if (owner != null)
        {
            owner.updateClockSettingStartTime(this);
        }
    }

    public SyncPointEvent getLastSyncPointEvent()
    {
        return lastSyncPointEvent;
    }

    /**
     * Set the latest sync point of the segment; a segment with no first sync point takes it as
     * its first as well.
     * @param event latest sync point of the segment.
     */
    public void setLastSyncPointEvent(SyncPointEvent event)
    {
        lastSyncPointEvent = event;
        if (firstSyncPointEvent == null)
        {
            setFirstSyncPointEvent(event);
        }
    }

    public double getFirstSyncPointTimeInSeconds()
    {
        return firstSyncPointTimeInSeconds;
    }

    public void setFirstSyncPointTimeInSeconds(double value)
    {
        firstSyncPointTimeInSeconds = value;
    }

    /**
     * @return the time of the last sync point, in seconds, at this segment's rate.
     */
    public double getLastSyncPointTimeInSeconds()
    {
        return firstSyncPointTimeInSeconds +
            (lastSyncPointEvent.getLocalTickCount() - getStartOffsetInTicks()) / ticksPerSecond;
    }

    /**
     * @return the local tick count of the first sync point, or 0 while there is none.
     */
    public long getStartOffsetInTicks()
    {
        long result = 0;
        if (firstSyncPointEvent != null)
        {
            result = firstSyncPointEvent.getLocalTickCount();
        }
        return result;
    }
}
