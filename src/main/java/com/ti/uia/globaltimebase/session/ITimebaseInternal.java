package com.ti.uia.globaltimebase.session;

import com.ti.uia.globaltimebase.timeline.Timeline;

/**
 * The view of a timebase used by its session and its timelines.
 */
public interface ITimebaseInternal extends IDisposable
{
    void setGlobalNow(long globalNowTickCount);

    void setGlobalZeroFromLocalTickCount(Timeline localTimeline, long zeroOffsetInTicks);

    void setGlobalZeroFromGlobalTickCount(long globalZeroOffsetInTicks);

    void setIsMasterTimebase(boolean value);
}
