/*
 * Declares what is done with one timeline. It converts between its local ticks, times in any unit
 * and global ticks of the timeline it correlates to, and it keeps its own now and zero. Sync
 * points, given as tick pairs or as time pairs, fix that mapping, and a sync point that carries
 * clock info opens a segment with a new rate. Each MinMaxTickCount or MinMaxTime argument, when
 * not null, gets or supplies the range around the nominal value.
 */
package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.Timebase;
import com.ti.uia.globaltimebase.timeline.ClockTimeline;
import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.MinMaxTickCount;
import com.ti.uia.globaltimebase.timeline.MinMaxTime;
import com.ti.uia.globaltimebase.timeline.SyncPointEvent;
import com.ti.uia.globaltimebase.timeline.Timeline;

/**
 * The public view of a timeline: one tick counter, its now and zero, and its conversions to and
 * from the global timeline.
 */
public interface ITimeline {
    String getName();

    Timebase getTimebase();

    Timebase getMasterTimebase();

    void setIsTimeToTickCountConversionSupported(boolean value);

    boolean isTimeToTickCountConversionSupported();

    void setNow(double localTime, EnumTimeUnits units, boolean isOffsetFromZero, boolean UpdateGlobally);

    void setNow(long localTickCount, EnumTickCountUnits localTickUnits, boolean isOffsetFromZero,
                boolean UpdateGlobally, MinMaxTickCount minMaxToApply);

    void setNowFromGlobalTickCount(long globalTimestampInTicks, boolean UpdateGlobally);

    double getNowTime(EnumTimeUnits units, boolean isOffsetFromZero, MinMaxTime minMaxResult);

    long getNowTickCount(EnumTickCountUnits units, boolean isOffsetFromZero, MinMaxTickCount minMaxResult);

    void setZero(long localTimestampInTicks, boolean UpdateGlobally);

    void setZeroFromGlobalTickCount(long globalTimestampInTicks, boolean UpdateGlobally);

    long getZeroTickCount(EnumTickCountUnits units, MinMaxTickCount minMaxResult);

    double getZeroTime(EnumTimeUnits units, MinMaxTime minMaxResult);

    /**
     * Counts from local tick 0 unless the zero offset is asked for, so 3000 ticks of a 1 MHz clock
     * give 0.003 s.
     */
    double getTime(long localTickCount, EnumTickCountUnits tickCountUnits, boolean isOffsetFromZeroReference,
                   EnumTimeUnits timeUnits, MinMaxTime minMaxResult);

    long getTickCount(double localTime, EnumTimeUnits timeUnits, boolean isOffsetFromZeroReference,
                      EnumTickCountUnits tickCountUnits, MinMaxTickCount minMaxResult);

    long getTimeDelta(long timeStamp1, long timeStamp2, EnumClockFormat fromFormat, EnumTimeUnits toUnits);

    void setTimebaseGlobalTimeline(Timeline value);

    /**
     * For a local timeline this is its timebase's global timeline. For a slave timebase's global
     * timeline it is the master's global timeline, and the master's own global timeline has none.
     */
    Timeline getCorrelatedTimeline();

    ClockTimeline getClockSettingsList();

    /**
     * Throws NoSyncPointDataException until at least one sync point exists, which
     * isCorrelatedTimeAvailable reports first without throwing.
     */
    long getGlobalTickCount(long localTickCount) throws NoSyncPointDataException;

    long getLocalTickCount(long globalTickCount, boolean applyZeroOffset) throws NoSyncPointDataException;

    void addSyncPointEvent(SyncPointEvent event, boolean recalculateNowAndZero);

    /**
     * In the tests a rate of 2e6 at local 11000 opens a second segment, while further points at
     * the old rate stay in the first.
     */
    void addSyncPointEventWithClockInfo(SyncPointEvent event, double localTicksPerSecond,
                                        long localCyclesPerTick, boolean recalculateNowAndZero);

    /**
     * Converts both times to ticks first, so 0.001 s local and 0.002 s global on a 1 MHz / 1 GHz
     * pair is the same point as ticks 1000 and 2,000,000.
     */
    void addSyncPointTime(EnumTimeUnits localTimeUnits, double localTime, EnumTimeUnits globalTimeUnits,
                          double globalTime, boolean isOffsetFromZero, boolean recalculateNowAndZero);

    boolean isCorrelatedTimeAvailable(double time, EnumTimeUnits units, boolean isOffsetFromZeroRef,
                                      ITimeline timelineToConvertTo);

    boolean isCorrelatedTimeAvailable(long tickCount, EnumTickCountUnits units, boolean isOffsetFromZeroRef,
                                      ITimeline timelineToConvertTo);
}
