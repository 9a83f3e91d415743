package com.ti.uia.globaltimebase.session;

import com.ti.uia.globaltimebase.ISession;

/**
 * The view of a session used by the server and by its timebases.
 */
public interface ISessionInternal extends ISession, IDisposable {
    int getReferenceCount();

    void incrReferenceCount();

    void decrReferenceCount();

    void setNowForOtherTimebases(Timebase caller, long globalDeviceTimeInTicks);

    void setZeroForOtherTimebases(Timebase caller, long globalZeroTickCount);

    void raiseNowChangedEvent();

    void raiseZeroChangedEvent();
}
