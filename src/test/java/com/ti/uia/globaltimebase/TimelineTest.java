/*
 * Checks the timeline's management and its arithmetic. Timelines are created, looked up, refused
 * on a duplicate name and moved between timebases, with correlation following the move. Tick
 * conversions are traced from sync points, times are measured from local tick 0, and clock-rate
 * segments are added through sync points or directly through the ClockTimeline at a local tick
 * count. Most cases build on a 1 MHz timer against a 1 GHz global timeline.
 */
package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.Timebase;
import com.ti.uia.globaltimebase.timeline.ClockSettings;
import com.ti.uia.globaltimebase.timeline.ClockTimeline;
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
            // At these rates one local tick spans 1000 global ticks, so this single point fixes
            // the whole mapping.
            timer.addSyncPointEvent(new SyncPointEvent(0, 1000, 2000000, null), false);
        }
        return timer;
    }

    @Test
    public void timelinesAreCreatedFoundAndRemoved() throws Exception {
        ISession session = server.getTestSession("Timeline.Create");
        Timeline timer = masterWithTimer(session, false);
        Timebase dsp = session.getTimebase("DSP");
        // The short form makes a timeline without time-to-tick conversion, correlated to the
        // timebase's global timeline.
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

        Timebase arm = session.createTimebase("ARM", false);
        // ARM has no global timeline, so the moved timeline correlates to nothing until it returns
        // to DSP.
        arm.addTimeline(ticks);
        assertSame(ticks, arm.getTimeline("DSP.Ticks"));
        assertNull(ticks.getCorrelatedTimeline());
        Timeline armTimer = arm.createTimeline("DSP.Timer", false);
        try {
            // Adding under a name already used in DSP is refused just as creating is, and DSP's
            // own timer stays.
            dsp.addTimeline(armTimer);
            fail();
        } catch (TimelineNameAlreadyInUseException expected) {
            assertSame(timer, dsp.getTimeline("DSP.Timer"));
        }
        arm.removeTimeline(ticks);
        dsp.addTimeline(ticks);
        assertSame(dsp.getGlobalTimeline(), ticks.getCorrelatedTimeline());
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
        // 2,000,000 + (3000 − 1000) × 1000 = 4,000,000, and 1000 + (5,000,000 − 2,000,000) / 1000
        // = 4000.
        assertEquals(4000000, timer.getGlobalTickCount(3000));
        assertEquals(4000, timer.getLocalTickCount(5000000, false));
    }

    @Test
    public void ticksAndTimesConvertBothWaysFromLocalTickZero() throws Exception {
        ISession session = server.getTestSession("Timeline.Times");
        Timeline timer = masterWithTimer(session, true);
        // Times count from local tick 0: 3000 ticks at 1 MHz are 0.003 s, or 3 ms, and the reverse
        // calls give 3000 again.
        assertEquals(0.003, timer.getTime(3000, EnumTickCountUnits.TICKS, false, EnumTimeUnits.SECONDS, null), 1e-12);
        assertEquals(3.0, timer.getTime(3000, EnumTickCountUnits.TICKS, false, EnumTimeUnits.MILLISECONDS, null), 1e-9);
        assertEquals(3000, timer.getTickCount(0.003, EnumTimeUnits.SECONDS, false, EnumTickCountUnits.TICKS, null));
        assertEquals(3000, timer.getTickCount(3, EnumTimeUnits.MILLISECONDS, false, EnumTickCountUnits.TICKS, null));

        // 0.008 s at 1 GHz is 8,000,000 ticks, and 3.0 ms is 3,000,000.
        session.setGlobalNow(0.008, EnumTimeUnits.SECONDS, false);
        assertEquals(8000000, session.getGlobalNowTickCount(false));
        session.setGlobalZero(3.0, EnumTimeUnits.MILLISECONDS);
        assertEquals(3000000, session.getGlobalZeroTickCount());
    }

    @Test
    public void syncPointAddedByTime() throws Exception {
        Timeline timer = masterWithTimer(server.getTestSession("Timeline.SyncTime"), false);
        timer.addSyncPointTime(EnumTimeUnits.SECONDS, 0.001, EnumTimeUnits.SECONDS, 0.002, false, false);
        assertEquals(4000000, timer.getGlobalTickCount(3000));
    }

    @Test
    public void clockRateChangeAtASyncPoint() throws Exception {
        Timeline timer = masterWithTimer(server.getTestSession("Timeline.RateSync"), true);
        // Points at the unchanged rate, even one added out of order, stay in the first segment.
        // Only the 2 MHz point at local 11000 opens a second one, hence two.
        timer.addSyncPointEvent(new SyncPointEvent(1, 9000, 10000000, null), false);
        timer.addSyncPointEvent(new SyncPointEvent(2, 5000, 6000000, null), false);
        timer.addSyncPointEventWithClockInfo(new SyncPointEvent(3, 11000, 12000000, null), 2e6, 1, false);
        int segments = 0;
        // A Timeline is iterable over its ClockSettings segments.
        for (ClockSettings settings : timer) {
            segments++;
        }
        assertEquals(2, segments);
        // In the 2 MHz segment one local tick is 500 global ticks: 12,000,000 + (13000 − 11000) ×
        // 500 = 13,000,000.
        assertEquals(13000000, timer.getGlobalTickCount(13000));
        assertEquals(13000, timer.getLocalTickCount(13000000, false));
        // 11000 ticks at 1 MHz are 0.011 s, and 2000 more at 2 MHz add 0.001 s.
        assertEquals(0.012, timer.getTime(13000, EnumTickCountUnits.TICKS, false, EnumTimeUnits.SECONDS, null), 1e-12);
        // Tick 7000 still lies in the 1 MHz segment: 2,000,000 + 6000 × 1000 = 8,000,000.
        assertEquals(8000000, timer.getGlobalTickCount(7000));
    }

    @Test
    public void clockRateChangeAfterTheFirstSegmentIsUpdated() throws Exception {
        Timeline timer = masterWithTimer(server.getTestSession("Timeline.RateUpdate"), false);
        ClockTimeline clocks = timer.getClockSettingsList();
        // Driving the ClockTimeline directly gives the same segments as above, so 13000 again maps
        // to 13,000,000.
        clocks.update(new SyncPointEvent(0, 1000, 2000000, null));
        clocks.add(new SyncPointEvent(1, 11000, 12000000, null), new ClockSettings(clocks, EnumClockFormat.TICKS, 2e6, 1, false));
        assertEquals(13000000, timer.getGlobalTickCount(13000));
    }

    @Test
    public void clockRateChangeAtALocalTickCount() throws Exception {
        Timeline timer = masterWithTimer(server.getTestSession("Timeline.RateTicks"), false);
        timer.addSyncPointEvent(new SyncPointEvent(0, 100, 0, null), false);
        ClockTimeline clocks = timer.getClockSettingsList();
        // The rate change is placed at a local tick with no global pair. Its global start comes
        // from the first segment: (10100 − 100) × 1000 = 10,000,000.
        clocks.add(10100, new ClockSettings(clocks, EnumClockFormat.TICKS, 2e6, 1, false));
        assertEquals(10000000, timer.getGlobalTickCount(10100));
        // 10,000,000 + 2000 × 500 = 11,000,000, and the time is 10.1 ms for 10100 ticks at 1 MHz
        // plus 1 ms for 2000 at 2 MHz.
        assertEquals(11000000, timer.getGlobalTickCount(12100));
        assertEquals(11.1, timer.getTime(12100, EnumTickCountUnits.TICKS, false, EnumTimeUnits.MILLISECONDS, null), 1e-9);
        clocks.add(20100, new ClockSettings(clocks, EnumClockFormat.TICKS, 4e6, 1, false));
        // 10,000,000 + 10000 × 500 = 15,000,000 up to tick 20100, then 2000 × 250 at 4 MHz adds
        // 500,000.
        assertEquals(15500000, timer.getGlobalTickCount(22100));
    }
}
