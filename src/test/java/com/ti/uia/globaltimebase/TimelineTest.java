package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.Timebase;
import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.SyncPointEvent;
import com.ti.uia.globaltimebase.timeline.Timeline;
import org.junit.Test;

import static org.junit.Assert.*;

public class TimelineTest {
    private final GlobalTimebaseServer server = GlobalTimebaseServer.getInstance();

    /**
     * Gives the session a master timebase DSP with the 1 GHz global timeline DSP.Cycles and returns
     * its 1 MHz local timeline DSP.Timer, synced at local 1000 <-> global 2,000,000 when asked.
     */
    static Timeline masterWithTimer(ISession session, boolean synced) throws Exception {
        Timebase dsp = session.createTimebase("DSP", true);
        dsp.createTimeline("DSP.Cycles", EnumClockFormat.TICKS, 1e9, 1, true);
        Timeline timer = dsp.createTimeline("DSP.Timer", EnumClockFormat.TICKS, 1e6, 1, false);
        if (synced) {
            timer.addSyncPointEvent(new SyncPointEvent(0, 1000, 2000000, null), false);
        }
        return timer;
    }

    @Test
    public void timelinesAreCreatedFoundAndRemoved() throws Exception {
        ISession session = server.getTestSession("Timeline.Create");
        Timeline timer = masterWithTimer(session, false);
        Timebase dsp = session.getTimebase("DSP");
        Timeline ticks = dsp.createTimeline("DSP.Ticks", false);
        assertFalse(ticks.isTimeToTickCountConversionSupported());
        assertSame(dsp.getGlobalTimeline(), ticks.getCorrelatedTimeline());
        assertSame(timer, dsp.getTimeline("DSP.Timer"));
        assertSame(ticks, session.getLocalTimeline("DSP.Ticks"));
        try {
            dsp.createTimeline("DSP.Timer", true);
            fail();
        } catch (TimelineNameAlreadyInUseException expected) {
            assertSame(timer, dsp.getTimeline("DSP.Timer"));
        }
        dsp.removeTimeline(ticks);
        assertNull(session.getLocalTimeline("DSP.Ticks"));
    }

    @Test
    public void syncPointConvertsTicksBothWays() throws Exception {
        Timeline timer = masterWithTimer(server.getTestSession("Timeline.Sync"), false);
        assertFalse(timer.isCorrelatedTimeAvailable(3000L, EnumTickCountUnits.TICKS, false, null));
        try {
            timer.getGlobalTickCount(3000);
            fail();
        } catch (NoSyncPointDataException expected) {
        }
        timer.addSyncPointEvent(new SyncPointEvent(0, 1000, 2000000, null), false);
        assertTrue(timer.isCorrelatedTimeAvailable(3000L, EnumTickCountUnits.TICKS, false, null));
        assertEquals(4000000, timer.getGlobalTickCount(3000));
        assertEquals(4000, timer.getLocalTickCount(5000000, false));
    }
}
