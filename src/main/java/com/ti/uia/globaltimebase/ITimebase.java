/*
 * Declares what is done with one timebase: create, add, find and remove its named timelines, reach
 * its global timeline, move its now from a local timeline, and report whether it is the session's
 * master.
 */
package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.Timeline;

/**
 * The public view of a timebase: the timelines of one processor, referenced to a common point in
 * time.
 */
public interface ITimebase {
    String getName();

    /**
     * Throws if this timebase already has the name, and the existing timeline stays in place.
     */
    Timeline createTimeline(String name, EnumClockFormat clockFormat, double ticksPerSecond,
                            long cyclesPerTick, boolean isGlobal) throws TimelineNameAlreadyInUseException;

    Timeline createTimeline(String name, boolean isGlobal) throws TimelineNameAlreadyInUseException;

    Timeline getTimeline(String timelineName);

    Timeline getGlobalTimeline();

    void addTimeline(Timeline timeline) throws TimelineNameAlreadyInUseException;

    void removeTimeline(Timeline timeline);

    void setNow(Timeline localTimeline, long localTimeInTicks, boolean isOffsetFromZeroTimeRef)
            throws NoSyncPointDataException;

    void refresh();

    boolean isMasterTimebase();
}
