package com.ti.uia.globaltimebase.timeline;

import com.ti.uia.globaltimebase.NoSyncPointDataException;

import java.util.Iterator;
import java.util.Vector;

/**
 * Collection of ClockSettings for the timeline.
 */
public class ClockTimeline implements Iterable<ClockSettings>
{
    /**
     * Ordered by time, first entry from the constructor. The lookup methods call get(0), so the
     * list must not be empty when they run, which rules out calling them after clear().
     */
    private Vector<ClockSettings> clockSettingsTimeline;

    /**
     * Timeline that owns the ClockTimeline.
     */
    public Timeline owner;

    /**
     * Constructor.
     * @param owner the timeline object that owns the ClockTimeline.
     * @param clockSettings First ClockSettings for the ClockTimeline.
     */
    public ClockTimeline(Timeline owner, ClockSettings clockSettings)
    {
        clockSettingsTimeline = new Vector<ClockSettings>();
        clockSettingsTimeline.add(clockSettings);

        // Back-link from the settings to this ClockTimeline, set once it is added.
        clockSettings.owner = this;

        // Fixed from the first settings; this class has no setter for it, so later entries do not
        // change it.
        this.cyclesPerTick = clockSettings.getCyclesPerTick();
        this.owner = owner;
    }

    /**
     * Get the clock register size.
     * @return number of bits in the clock register.
     */
    public int getNumBitsInClockRegister()
    {
        return numBitsInClockRegister;
    }

    /**
     * Set the clock register size.
     * @param value number of bits in the clock register.
     */
    public void setNumBitsInClockRegister(int value)
    {
        numBitsInClockRegister = value;
    }

    /**
     * Size of the clock register in bits.
     */
    private int numBitsInClockRegister = 63;

    /**
     * Get the clock range maximum value.
     * @return maximum range of the clock.
     */
    public long getMaxRange()
    {
        return maxRange;
    }

    /**
     * Set the maximum range for the clock.
     * @param value maximum range of the clock.
     */
    public void setMaxRange(long value)
    {
        maxRange = value;
    }

    /**
     * Maximum range for the clock.
     */
    private long maxRange = Long.MAX_VALUE;


    public boolean canBeStopped()
    {
        return canBeStopped;
    }

    public void setCanBeStopped(boolean value)
    {
        canBeStopped = value;
    }

    private boolean canBeStopped = false;

    public boolean canBeReset()
    {
        return canBeReset;
    }

    public void setCanBeReset(boolean value)
    {
        canBeReset= value;
    }

    private boolean canBeReset = true;

    public boolean canBeFrequencyScaled()
    {
        return canBeFrequencyScaled;
    }

    public void setCanBeFrequencyScaled(boolean value)
    {
        canBeFrequencyScaled = value;
    }

    private boolean canBeFrequencyScaled = false;


    public long getCyclesPerTick()
    {
        return cyclesPerTick;
    }

    private long cyclesPerTick = 1;

    /**
     * Get a clock setting by index.
     * @param index - clock setting index to get.
     * @return ClockSettings for the requested index.
     */
    public ClockSettings get(int index)
    {
        // An index equal to size passes this check, and Vector.get then throws
        // ArrayIndexOutOfBoundsException; negative indexes are also rejected by Vector.
        if (index > clockSettingsTimeline.size())
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        return clockSettingsTimeline.get(index);
    }

    /**
     * Get the total number of settings in the timeline.
     * @return Total number of settings in the timeline.
     */
    public int size()
    {
        return clockSettingsTimeline.size();
    }

    /**
     * Add a new {ClockSettings, SyncPointEvent} pair to the timeline.
     * The pair represents the first SyncPointEvent since the ClockSettings have changed.
     * @param event - first event since the clock settings have changed.
     * @param newClockSettings - new clock settings.
     */
    public void add(SyncPointEvent event, ClockSettings newClockSettings)
    {
        SyncPointEvent lastEvent = null;
        ClockSettings clockSettings = null;

        // With only the constructor's entry present, no previous last event is read.
        if (clockSettingsTimeline.size() > 1)
        {
            clockSettings = clockSettingsTimeline.get(clockSettingsTimeline.size() - 1);
            if (clockSettings != null)
            {
                lastEvent = clockSettings.getLastSyncPointEvent();
            }
        }

        // Add the ClockSettings to the timeline.
        clockSettingsTimeline.add(newClockSettings);
        // Set the first SyncPointEvent for the timeline.
        newClockSettings.setFirstSyncPointEvent(event);

        // Compare with the previous last event; the result is not used.
        if(lastEvent != null)
        {
            event.compareTo(lastEvent);
        }
    }

    /**
     * Add a new ClockSettings to the timeline.
     * @param localTickCount - local timestamp value the ClockSettings are valid to.
     * @param newClockSettings - the ClockSettings to add to the timeline.
     */
    public void add(long localTickCount, ClockSettings newClockSettings)
    {
        SyncPointEvent lastEvent = null;
        ClockSettings clockSettings = null;
        long sequenceNumber = 0;

        // Sequence numbers start at 0 while only the first entry exists; after that they are one
        // more than the last entry's last event.
        if (clockSettingsTimeline.size() > 1)
        {
            clockSettings = clockSettingsTimeline.get(clockSettingsTimeline.size() - 1);
            if (clockSettings != null)
            {
                lastEvent = clockSettings.getLastSyncPointEvent();
                // Needs the last entry to have a last sync point event when there is more than one
                // entry.
                sequenceNumber = lastEvent.getSequenceNumber() + 1;
            }
        }

        long correlatedTickCount = 0;

        // If the timeline is not the global timeline.
        if (! owner.isGlobalTimeline())
        {
            try
            {
                // Convert the local point in time (localTickCount) into a copy in
                // the global timeline.
                correlatedTickCount = owner.getGlobalTickCount(localTickCount);
            }
            catch (NoSyncPointDataException nspe)
            {
                // no sync point
            }
        }

        // Since this method is not associated with to an actual SyncPointEvent
        // create a fake (correlated) SyncPointEvent to use.
        SyncPointEvent fakeEvent = new SyncPointEvent(sequenceNumber, localTickCount, correlatedTickCount, null);

        // Add the ClockSettings to the timeline.
        clockSettingsTimeline.add(newClockSettings);
        // The fake event is the first SyncPointEvent for the timeline, and its last one until a
        // real sync point arrives.
        newClockSettings.setLastSyncPointEvent(fakeEvent);
    }

    /**
     * Update the last SyncPointsEvent for the current ClockSettings
     * in the timeline.
     * @param latestSyncPointEvent - latest SyncPointEvent to use for the
     *                               current ClockSettings in the timeline.
     */
    public void update(SyncPointEvent latestSyncPointEvent)
    {
        ClockSettings clockSettings = null;

        // The newest entry, the constructor's one included, receives the last event.
        if (clockSettingsTimeline.size() > 0)
        {
            clockSettings = clockSettingsTimeline.get(clockSettingsTimeline.size() - 1);
            if (clockSettings != null)
            {
                clockSettings.setLastSyncPointEvent(latestSyncPointEvent);
            }
        }
    }

    /**
     * Remove the event from the timeline
     * @param clkSettings - ClockSettings to remove from the timeline.
     */
    public void remove(ClockSettings clkSettings)
    {
        clockSettingsTimeline.remove(clkSettings);
    }

    /**
     * Remove All {ClockSettings, SyncPointEvent} from the timeline.
     */
    public void clear()
    {
        clockSettingsTimeline.clear();
    }

    /////////////////////////////////
    // Iterator
    /////////////////////////////////

    /**
     * Current index in the collection for the iterator.
     */
    private int currentIndex = -1;

    /**
     * Reset the iterator.
     */
    public void reset()
    {
        // The cursor is shared by all callers, so two interleaved walks over one ClockTimeline
        // disturb each other.
        currentIndex = -1;
    }

    /**
    * Getter to return the current IterationData value.
    * @return IterationData value for the current index
    */
    public ClockSettings getCurrent()
    {
        ClockSettings result = null;

        // Call only after next() has returned a value; at -1 the Vector rejects the index.
        if (clockSettingsTimeline.size() > currentIndex)
        {
            result = clockSettingsTimeline.get(currentIndex);
        }
        return result;
    }

    /**
    * Test to see if the data structure contains any more IterationData objects.
    * @return returns true if there is another IterationData object within the enumerator.
    */
    public boolean hasNext()
    {
        boolean result = false;

        if ( (currentIndex + 1) < clockSettingsTimeline.size())
        {
            result = true;
        }
        return result;
    }

    /**
    * Update the enumerator to the next IterationData object.
    * @return returns the next IterationData object or null if no more exist.
    */
    public ClockSettings next()
    {
        ClockSettings result = null;

        if (hasNext())
        {
            currentIndex++;
            result = getCurrent();
        }
        return result;
    }

    /**
     * Get an Iterator for the timeline.
     * @return Iterator to use to run through the various
     * settings that define the clock for the timeline.
     */
    @Override
    public Iterator<ClockSettings> iterator()
    {
        // This resets the manual cursor but returns the Vector's own iterator; the two advance
        // independently.
        reset();
        return clockSettingsTimeline.iterator();
    }

    /**
    * Remove the current clock settings from the timeline.
    */
    public void remove()
    {
        if (currentIndex >= 0 &&
            currentIndex < clockSettingsTimeline.size())
        {
            ClockSettings clockSettings = clockSettingsTimeline.get(currentIndex);
            // Removes the first entry equal to the current one.
            clockSettingsTimeline.remove(clockSettings);

            // Step back, so that next() returns the entry that moved into the removed slot.
            currentIndex--;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Find the ClockSettings within the timeline that is at
     * at the given local time (time specified in ticks).
     * @param localTimeInTicks - local timeline time, in clock ticks, the
     *                           ClockSettings is needed for.
     * @return ClockSettings within the timeline that is valid for the
     *         local clock time passed in as a parameter.
     */
    public ClockSettings find(long localTimeInTicks)
    {
        // Returns the first entry whose last event is null or later than the given count, or the
        // last entry if none is. Example with last events at 100 and 200 followed by a third
        // entry: 50 gives the first entry, 150 the second, 250 the third.
        boolean found = false;
        int index = 0;
        ClockSettings clkSettings = get(index++);
        SyncPointEvent event = null;

        while (!found && index < size())
        {
            event = clkSettings.getLastSyncPointEvent();
            if(event == null ||
               event.getLocalTickCount() > localTimeInTicks)
            {
                found = true;
            }
            else
            {
                if(size() > index)
                {
                    clkSettings = get(index++);
                }
            }
        }

        return clkSettings;
    }

    /**
     * Find the ClockSettings within the timeline that is at
     * at the given local time (time specified in seconds)
     * @param localTimeInSeconds - local timeline time, in seconds, for
     *                             the local ClockSettings are needed for.
     * @return ClockSettings within the timeline that is valid for the
     *         local clock time, in seconds, specified as a parameter.
     */
    public ClockSettings find(double localTimeInSeconds)
    {
        // Returns the entry before the first one whose start time in seconds exceeds the value. If
        // a next entry is null, the previous start time is reused.
        boolean found = false;
        int index = 0;
        ClockSettings clkSettings = get(index++);
        ClockSettings nextClkSettings = null;
        if (clkSettings != null)
        {
            double nextStartTime = 0.0;
            while (!found && index < size())
            {

                if(size() == index)
                {
                    found = true;
                }
                else
                {
                    nextClkSettings = get(index++);
                    if (nextClkSettings != null)
                    {
                        nextStartTime = nextClkSettings.getFirstSyncPointTimeInSeconds();
                    }
                    if (nextStartTime > localTimeInSeconds)
                    {
                        found = true;
                    }
                    else
                    {
                        clkSettings = nextClkSettings;
                    }
                }
            }
        }
        return clkSettings;
    }

    /**
     * Get the set of ClockSettings that is valid for the given
     * global timeline value.
     * @param globalTickCount - global timeline timestamp value to use to
     *                          get the set of ClockSettings that is valid
     *                          for the given timeline.
     * @return the set of ClockSettings that is valid for the given
     *          globalTickCount parameter value.
     */
    public ClockSettings getClockSettingsFromGlobalTimestamp(long globalTickCount)
    {
        // Same walk as find(long), comparing each last event's global tick count instead of its
        // local one.
        boolean found = false;
        int index = 0;
        ClockSettings clkSettings = get(index++);
        SyncPointEvent event = null;

        while(!found && index < size())
        {
            event = clkSettings.getLastSyncPointEvent();
            if(event == null ||
                event.getGlobalTickCount() > globalTickCount)
            {
                found = true;
            }
            else
            {
                if(size() > index)
                {
                    clkSettings = get(index++);
                }
            }
        }

        return clkSettings;
    }

    /**
     * Set the start time for a ClockSettings within the timeline.
     * @param updatedClkSettings ClockSettings to set the start time for.
     */
    public void updateClockSettingStartTime(ClockSettings updatedClkSettings)
    {
        double startTime = 0.0;
        long deltaTicks = 0;
        ClockSettings prevClkSettings = null;

        // Find the given ClockSettings and the one preceding it
        int index = 0;
        boolean found = false;
        // If the settings are not found, the loop stops at size and the else branch below is used.
        while(!found && index < size())
        {
            // If the vector entry is the given ClockSettings
            if (get(index) == updatedClkSettings)
            {
                found = true;
            }
            else
            {
                prevClkSettings = get(index++);
            }
        }

        if (found && prevClkSettings != null)
        {
            // Needs the previous entry to have a last event and this one a first event.
            deltaTicks = updatedClkSettings.getFirstSyncPointEvent().getLocalTickCount() -
                         prevClkSettings.getLastSyncPointEvent().getLocalTickCount();

            // Start time is the previous entry's last sync time plus the tick gap divided by the
            // previous ticksPerSecond.
            startTime = prevClkSettings.getLastSyncPointTimeInSeconds() +
                (deltaTicks / prevClkSettings.getTicksPerSecond());
        }
        else
        {
            // Used for the first entry, or when the settings are not in this timeline.
            startTime = updatedClkSettings.getStartOffsetInTicks() / updatedClkSettings.getTicksPerSecond();
        }

        updatedClkSettings.setFirstSyncPointTimeInSeconds(startTime);
    }

}
