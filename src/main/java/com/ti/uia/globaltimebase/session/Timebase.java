package com.ti.uia.globaltimebase.session;

import com.ti.uia.globaltimebase.EnumTickCountUnits;
import com.ti.uia.globaltimebase.EnumTimeUnits;
import com.ti.uia.globaltimebase.ITimebase;
import com.ti.uia.globaltimebase.NoSyncPointDataException;
import com.ti.uia.globaltimebase.TimelineNameAlreadyInUseException;
import com.ti.uia.globaltimebase.timeline.ClockSettings;
import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.MinMaxTickCount;
import com.ti.uia.globaltimebase.timeline.Timeline;

import java.util.TreeMap;

/**
 * Represents a group of Timelines that can be referenced to a common
 * point in time.
 *
 */
public class Timebase implements ITimebaseInternal, ITimebase
{
    /**
     * Name used in exception messages; it is not used as a map key here, so renaming leaves
     * lookups unaffected.
     */
    private String name;

    /**
     * Get the TIMEBASE name
     * @return the TIMEBASE name.
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * Set the timebase name.
     * @param timebaseName - timebase name to set.
     */
    public void setName(String timebaseName)
    {
        this.name = timebaseName;
    }

    /**
     * Collection of timelines owned by the timebase.
     */
    private TreeMap<String, Timeline> timelinesByName = new TreeMap<String, Timeline>();

    /**
     * Provides access to the Timeline object which has the common global point
     * in time for each timeline in the timebase.
     */
    private Timeline globalTimeline;

    /**
     * Flag that indicates if the timebase is the master timebase.
     */
    private boolean isMasterTimebase = false;

    /**
     * Session is the owner of the timebase.
     */
    private ISessionInternal owner = null;

    /**
     * Constructor.
     * @param owner - session that created the timebase.
     * @param timebaseName - name of the timebase to be created.
     */
    public Timebase(ISessionInternal owner, String timebaseName)
    {
        // The owner is dereferenced by setNow and by the zero-setting path, so it must be non-null
        // before either is called.
        this.owner = owner;
        this.name = timebaseName;
    }

    /**
     * Create a timeline within the timebase.
     * @param name name of the timeline be created.
     * @param clockFormat type of ClockFormat of the timeline.
     * @param ticksPerSecond ticks per second of the ClockFormat.
     * @param cyclesPerTick clock cycles per tick.
     * @param isGlobal flag to make the timeline being created the global timeline for the timebase.
     * @exception TimelineNameAlreadyInUseException timeline already exists
     *            in the timebase with the given name.
     * @return Timeline object that was created.
     */
    @Override
    public synchronized Timeline createTimeline(
            String name,
            EnumClockFormat clockFormat,
            double ticksPerSecond,
            long cyclesPerTick,
            boolean isGlobal) throws TimelineNameAlreadyInUseException
    {
        // Synchronized so that the duplicate-name check and the put below cannot interleave with
        // another create or with setNow.
        Timeline newTimeline = null;

        // Validate the name within the timebase is unique
        if (timelinesByName.containsKey(name))
        {
            throw new TimelineNameAlreadyInUseException(
                 "Timeline name " + name + " is already in use in Timebase " + getName());
        }

        // Each timeline gets its own ClockSettings built from these arguments; isGlobal is
        // recorded there as well as passed to the Timeline.
        ClockSettings clkSettings = new ClockSettings(null, clockFormat, ticksPerSecond, cyclesPerTick, isGlobal);

        // If flag is set to create the Timeline as the GlobalTimeline
        if (isGlobal)
        {
            newTimeline = new Timeline(this, name, clkSettings, true, null);
            // A second global timeline replaces the earlier one in this field; the earlier one
            // stays in the map as an ordinary entry.
            globalTimeline = newTimeline;

            // For all of the timelines owned by this timebase reset the Timebase.GlobalTimeline
            for (Timeline tLine : timelinesByName.values())
            {
                tLine.setTimebaseGlobalTimeline(globalTimeline);
            }
        }
        else
        {
            // If no global timeline exists yet, this passes null; refresh() later correlates such
            // timelines once a global one is set.
            newTimeline = new Timeline(this, name, clkSettings, false, globalTimeline);
        }

        // Put runs after the repointing loop, so the new global timeline is never passed to itself
        // as its own global timeline.
        timelinesByName.put(name, newTimeline);

        return newTimeline;
    }

    /**
     * Create a tick based timeline using a specific name.
     * @param name - name of timeline
     * @param isGlobal flag to make the new timeline being created the global timeline for the timebase.
     * @return Timeline that was created.
     * @throws TimelineNameAlreadyInUseException timeline already exists
     *            in the timebase with the given name.
     */
    @Override
    public Timeline createTimeline(String name, boolean isGlobal) throws TimelineNameAlreadyInUseException
    {
        // Tick-only timeline: the rate comes from EnumTimeUnits.PICOSECONDS with one cycle per
        // tick. The conversion flag is cleared afterward, so time-to-tick conversion cannot be
        // relied on for these timelines.
        Timeline result = this.createTimeline(name, EnumClockFormat.TICKS, EnumTimeUnits.PICOSECONDS.getLong(), 1, isGlobal);
        result.setIsTimeToTickCountConversionSupported(false);
        return result;
    }

    /**
     * Get a specific Timeline by name.
     * @param timelineName - Timeline name to get.
     * @return timeline found in the timebase by the given name.
     */
    @Override
    public Timeline getTimeline(String timelineName)
    {
        // Returns null when no timeline has that name.
        return this.timelinesByName.get(timelineName);
    }

    /**
     * Get the GlobalTimeline for the timebase.
     * @return GlobalTimeline for the timebase.
     */
    @Override
    public Timeline getGlobalTimeline()
    {
        // Null until a global timeline is created, and again after dispose().
        return globalTimeline;
    }

    /**
     * Adds a given timeline to the timebase timeline list.
     * @param timeline to add
     */
    @Override
    public synchronized void addTimeline(Timeline timeline) throws TimelineNameAlreadyInUseException
    {
        // Duplicates are detected by name, so neither the same timeline nor a different one with a
        // name already in use replaces the entry under that name.
        if (!timelinesByName.containsKey(timeline.getName()))
        {
            timeline.setTimebaseGlobalTimeline(getGlobalTimeline());
            // With no global timeline yet the timeline stays uncorrelated, as in createTimeline,
            // until a global timeline is created.
            if (getGlobalTimeline() != null)
            {
                timeline.setMasterTimebase(getGlobalTimeline().getMasterTimebase());
            }
            timelinesByName.put(timeline.getName(), timeline);
        }
        else
        {
            throw new TimelineNameAlreadyInUseException("Timebase.addTimeline: Timeline " + timeline.getName()
                    + " already exists in Timebase " + getName());
        }
    }

    /**
     * Removes a given timeline from the timebase timeline list.
     * @param timeline to remove
     */
    @Override
    public synchronized void removeTimeline(Timeline timeline)
    {
        // Removes by name, so it removes whichever timeline currently holds that name. Does
        // nothing if the name is absent; no event is raised.
        this.timelinesByName.remove(timeline.getName());
    }

    /**
     * Position all of the timelines within the timebase starting
     * at one user selected location time
     * @param localTimeline - timeline object the localTimeInTicks is associated to.
     * @param localTimeInTicks - specific time within the selected timeline object
     *                           to position the all of the other timelines in
     *                           the same timebase.
     * @param isOffsetFromZeroTimeRef - set to true if the value the localTimeInTicks
     *                                  is the offset from zero for the
     *                                  selected timeline object. Set the value to
     *                                  false if the localTimeInTicks is an absolute value
     *                                  within the selected timeline object.
     * @exception NoSyncPointDataException no correlation has been established between
     *                                     the local and global timelines.
     */
    @Override
    public synchronized void setNow(Timeline localTimeline, long localTimeInTicks, boolean isOffsetFromZeroTimeRef) throws NoSyncPointDataException
    {
        // Example with isOffsetFromZeroTimeRef set: a zero tick count of 1000 and an input of 250
        // give an absolute local count of 1250.
        long absLocalTickCount = localTimeInTicks;
        // If the user input value is an offset value set the timestamp value
        // to the timeline plus the zero timestamp value.
        if(true == isOffsetFromZeroTimeRef)
        {
            absLocalTickCount += localTimeline.getZeroTickCount(EnumTickCountUnits.TICKS, null);
        }
        long globalNowTickCount = absLocalTickCount;

        // Convert the local timeline absLocalTickCount to a global timeStamp value.
        if (localTimeline.isGlobalTimeline() == false && localTimeline.getCorrelatedTimeline() != null)
        {
            globalNowTickCount = localTimeline.getGlobalTickCount(absLocalTickCount);
        }

        long nowTickCount = 0;
        long nextTickCount = 0;

        // Determine what the timebase ticks per second is for the given absolute timestamp value.
        ClockSettings settings = getGlobalTimeline().getClockSettingsList().find(globalNowTickCount);
        double globalTicksPerSecond = settings.getTicksPerSecond();
        // One instance is reused for every timeline, and all three fields are reassigned on each
        // pass.
        MinMaxTickCount minMaxToApply = new MinMaxTickCount();

        // For each timeline within the timebase set it's absolute timestamp value to
        // the corresponding timestamp value based on the global timestamp value.
        for (Timeline timeline : timelinesByName.values())
        {
            // The caller's timeline already holds the chosen time, so it is skipped.
            if (timeline != localTimeline)
            {
                // Get the absolute timeline timestamp value.
                nowTickCount = timeline.getLocalTickCount(globalNowTickCount, false);
                // Default is a zero-width range: min, nominal and max are all equal.
                minMaxToApply.min = nowTickCount;
                minMaxToApply.nominal = nowTickCount;
                minMaxToApply.max = nowTickCount;

                // The global timeline keeps the zero-width range.
                if (timeline.isGlobalTimeline() == false)
                {
                    double timelineTicksPerSecond = timeline.getClockSettingsList().find(nowTickCount).getTicksPerSecond();
                    // If the timeline ticks per second is larger than the timebase ticks per second value
                    // compute the absolute timestamp value of the next global timestamp value.
                    // Compute the difference between the two timestamps to determine
                    // the plus and minus precision associated with the ticks per second yield.
                    // Using the delta compute the nominal and max values for the current
                    // timestamp value.
                    // NOTE: The min value is set to the value associated with the global timestamp
                    //       value above.
                    if (timelineTicksPerSecond > globalTicksPerSecond)
                    {
                        // Example: global N maps to 400 and N+1 maps to 410, so delta is 10; min
                        // 400, nominal 405, max 410. The shift halves delta, rounding down.
                        nextTickCount = timeline.getLocalTickCount(globalNowTickCount + 1, false);
                        long delta = nextTickCount - nowTickCount;
                        minMaxToApply.nominal = nowTickCount + (delta >> 1);
                        minMaxToApply.max = nowTickCount + delta;
                    }
                }

                // Set the timestamp value for the timeline.
                timeline.setNow(nowTickCount, EnumTickCountUnits.TICKS, false, false, minMaxToApply);
            }
        }

        // Update any other timebase instances and raise the now changed event
        this.owner.setNowForOtherTimebases(this, globalNowTickCount);
        // Runs only after every timeline is positioned. A NoSyncPointDataException from the loop
        // leaves earlier timelines moved, other timebases untouched and no event raised.
        this.owner.raiseNowChangedEvent();
    }

    /**
     * Notify timelines of a Now timestamp change on the global timeline.
     *
     * @param globalNowTickCount set the timestamp of the timelines using a
     *                           global now timestamp value.
     */
    @Override
    public void setGlobalNow(long globalNowTickCount)
    {
        // Not synchronized, unlike setNow; it does not exclude any timeline, including the global
        // one.
        long nowTimestamp = 0;
        long nextTimestamp = 0;
        MinMaxTickCount minMaxToApply = new MinMaxTickCount();

        for (Timeline timeline : timelinesByName.values())
        {
            try
            {
                nowTimestamp = timeline.getLocalTickCount(globalNowTickCount, false);
                nextTimestamp = timeline.getLocalTickCount(globalNowTickCount + 1, false);
                long plusMinusDelta = nextTimestamp - nowTimestamp;

                // Set the min, nominal and max timestamp values.
                minMaxToApply.min = nowTimestamp - plusMinusDelta;
                minMaxToApply.nominal = nowTimestamp;
                minMaxToApply.max = nowTimestamp + plusMinusDelta;

                // Set the timestamp value for the timeline.
                timeline.setNow(nowTimestamp, EnumTickCountUnits.TICKS, false, false, minMaxToApply);
            }
            catch(NoSyncPointDataException nspe)
            {
                // no sync point
            }
        }
    }

    /**
     * Set the zero point of the timelines from a tick count of a local timeline.
     *
     * @param localTimeline timeline the zero offset belongs to, or null if the
     *                      offset is already a global tick count.
     * @param zeroOffsetInTicks zero offset in ticks of the given timeline.
     */
    @Override
    public void setGlobalZeroFromLocalTickCount(Timeline localTimeline, long zeroOffsetInTicks)
    {
        long globalZeroOffsetInTicks = 0;

        if (localTimeline != null)
        {
            try
            {
                // Convert localTimeline zeroTimestamp to a globalZeroTimestamp value
                globalZeroOffsetInTicks = localTimeline.getGlobalTickCount(zeroOffsetInTicks);
            }
            catch(NoSyncPointDataException nspe)
            {
                // no sync point data yet; only the local timeline's zero is kept
                return;
            }
        }
        else
        {
            globalZeroOffsetInTicks = zeroOffsetInTicks;
        }

        // Update any other timebase instances, as setNow does.
        this.owner.setZeroForOtherTimebases(this, globalZeroOffsetInTicks);
        // The local timeline is excluded because its own zero was already set from
        // zeroOffsetInTicks.
        setZeroForLocalTimelines(localTimeline, globalZeroOffsetInTicks);
    }

    /**
     * Set the zero point of all timelines from a global tick count.
     * 
     * @param globalZeroOffsetInTicks global zero timestamp value
     */
    @Override
    public void setGlobalZeroFromGlobalTickCount(long globalZeroOffsetInTicks)
    {
        // Null excludes no timeline, so every timeline in the map is updated.
        setZeroForLocalTimelines(null, globalZeroOffsetInTicks);
    }

    /**
     * Set zero offset the Timebase.getTimelineList() by the given globalZeroOffsetInTicks.
     * 
     * @param localTimeline timeline not to set the zero offset on.
     * @param globalZeroOffsetInTicks global timestamp value to use as the point
     *                                in the global timeline the localTimelines
     *                                use as a reference point.
     */
    private void setZeroForLocalTimelines(Timeline localTimeline, long globalZeroOffsetInTicks)
    {
        long zeroTimestamp = 0;
        long nextTimestamp = 0;
        MinMaxTickCount minMaxToApply = new MinMaxTickCount();

        // Set the zero point on all timelines excluding the one that raised the change.
        for (Timeline timeline : timelinesByName.values())
        {
            // The excluded timeline is matched by object identity.
            if (timeline != localTimeline)
            {
                try
                {
                    // Convert globalZeroTimestamp value to the timeline's
                    // zeroTimestamp value.
                    zeroTimestamp = timeline.getLocalTickCount(globalZeroOffsetInTicks, false);
                    nextTimestamp = timeline.getLocalTickCount(globalZeroOffsetInTicks + 1, false);
                    long plusMinusDelta = nextTimestamp - zeroTimestamp;

                    // Set the min, nominal and max zero timestamp values.
                    minMaxToApply.min = zeroTimestamp - plusMinusDelta;
                    minMaxToApply.nominal = zeroTimestamp;
                    minMaxToApply.max = zeroTimestamp + plusMinusDelta;

                    // Set the zero value for the timeline.
                    timeline.setZeroFromGlobalTickCount(globalZeroOffsetInTicks, false);
                }
                catch(NoSyncPointDataException nspe)
                {
                    // no sync point
                }
            }
        }

        // Raise the zero changed event.
        this.owner.raiseZeroChangedEvent();
    }

    /**
     * Refresh the timelines associated with the timebase.
     * The global timeline takes the timebase of its correlated
     * timeline as its master timebase; every other timeline
     * is correlated to the global timeline.
     */
    @Override
    public synchronized void refresh()
    {
        // Synchronized with createTimeline and setNow so the map and globalTimeline are read
        // consistently.
        for(Timeline timeline : timelinesByName.values())
        {
            // If this is the global timeline
            if(timeline == globalTimeline)
            {
                // If the GlobalTimeline is correlated to another timeline
                if (timeline.getCorrelatedTimeline() != null)
                {
                    // Assign the correlated timeline's timebase
                    // as the Master timebase value.
                    timeline.setMasterTimebase(timeline.getCorrelatedTimeline().getTimebase());
                }
            }
            // Else if the timeline is not correlated to the global timeline
            else if(timeline.getCorrelatedTimeline() != globalTimeline)
            {
                // Assign the GlobalTimeline as the correlated timeline.
                timeline.setTimebaseGlobalTimeline(globalTimeline);
            }
        }
    }

    /*************************************************************************
     * Interface properties involved with notifying the timebase it is the
     * master timebase of the session.
     */

    /**
     * Determine if the timebase is the master timebase
     * @return true if the timebase is the master of the session.
     */
    @Override
    public boolean isMasterTimebase()
    {
        return this.isMasterTimebase;
    }

    /**
     * Set the master flag for the timebase.
     * @param value boolean flag to set.
     */
    @Override
    public void setIsMasterTimebase(boolean value)
    {
        this.isMasterTimebase = value;
    }

    @Override
    public boolean isDisposed()
    {
        return this.isDisposed;
    }

    /**
     * Volatile because isDisposed() reads it without the lock held by dispose().
     */
    private volatile boolean isDisposed = false;

    @Override
    public synchronized void dispose()
    {
        // Idempotent: a second call finds the flag set and does nothing.
        if (!this.isDisposed)
        {
            this.isDisposed = true;
            // Each timeline is cleared before the map is emptied, so no timeline keeps stale state
            // after dispose.
            for(Timeline timeline : this.timelinesByName.values())
            {
                timeline.clear();
            }

            this.timelinesByName.clear();
            this.globalTimeline = null;
        }
    }
}
