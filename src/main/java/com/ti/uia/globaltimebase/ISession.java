/*
 * Declares what a client does with one named session: register now and zero listeners; create,
 * find and remove timebases and choose the master; read and set the global now and zero in ticks
 * or time units; map global ticks to wall-clock milliseconds; and join or separate two sessions.
 * Each isOffsetFromZero flag chooses between an absolute value and one counted from the global
 * zero.
 */
package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.Timebase;
import com.ti.uia.globaltimebase.timeline.Timeline;

/**
 * The public view of a session: its listeners, timebases and timelines, the global now and zero,
 * the wall clock, and the joining of sessions.
 */
public interface ISession {
    void registerForNowEvent(IGlobalTimebaseNowListener listener);

    void unregisterForNowEvent(IGlobalTimebaseNowListener listener);

    void registerForZeroChangedEvent(IGlobalTimebaseZeroListener listener);

    void unregisterForZeroChangedEvent(IGlobalTimebaseZeroListener listener);

    String getName();

    Timebase getTimebase(String timebaseName);

    /**
     * A second timebase with a name already in use comes back as null and does not replace the
     * first.
     */
    Timebase createTimebase(String timebaseName, boolean isMasterTimebase);

    void removeTimebase(String timebaseName);

    void setMasterTimebase(String timebaseName);

    Timebase getMasterTimebase();

    Timeline getLocalTimeline(String timelineName);

    Timeline getGlobalTimeline();

    /**
     * With the flag true the global zero is subtracted, so zero 1,000,000 and now 5,000,000 read
     * as 4,000,000.
     */
    long getGlobalNowTickCount(boolean isOffsetFromZero);

    void setGlobalNow(long globalTickCount, boolean isOffsetFromZero) throws NoSyncPointDataException;

    double getGlobalNowTime(EnumTimeUnits units, boolean isOffsetFromZero);

    void setGlobalNow(double globalTime, EnumTimeUnits units, boolean isOffsetFromZero);

    void setGlobalZero(double globalZeroTime, EnumTimeUnits units);

    void setGlobalZero(long globalZeroTickCount);

    double getGlobalZeroTime(EnumTimeUnits units);

    long getGlobalZeroTickCount();

    void setWallClockTime(long globalTimeInTicks, long systemTimeMS);

    long getWallClockTime(long globalTimeInTicks, boolean isOffsetFromZeroTimeRef) throws NoSyncPointDataException;

    void coalesce(ISession slaveSession, ISession masterSession) throws InvalidSessionConfigurationException;

    void split(ISession slaveSession, ISession masterSession);

    void refresh();
}
