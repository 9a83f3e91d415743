/*
 * Checks a session's use of its parts. It covers timebase creation and switching the master, how
 * setting the global now moves a synced timer and notifies listeners, and how a zero set on one
 * timeline spreads to the session and other timebases. It also checks that the wall clock needs a
 * reference point first, and that coalescing routes a slave session's ticks into the master
 * session's timeline until split.
 */
package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.Timebase;
import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.MinMaxTickCount;
import com.ti.uia.globaltimebase.timeline.SyncPointEvent;
import com.ti.uia.globaltimebase.timeline.Timeline;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class SessionTest {
    private final GlobalTimebaseServer server = GlobalTimebaseServer.getInstance();

    @Test
    public void timebasesAndTheMasterTimebase() throws Exception {
        ISession session = server.getTestSession("Session.Timebases");
        Timebase arm = session.createTimebase("ARM", false);
        Timebase dsp = session.createTimebase("DSP", false);
        // The duplicate name is refused with null, and DSP is not made master by this call.
        assertNull(session.createTimebase("DSP", true));
        assertSame(dsp, session.getTimebase("DSP"));
        arm.createTimeline("ARM.Cycles", true);
        dsp.createTimeline("DSP.Cycles", true);
        // Neither timebase asked to be master, yet ARM, which was created first, is reported as
        // master.
        assertSame(arm, session.getMasterTimebase());

        // Switching the master moves the session's global timeline to DSP's, makes ARM's global
        // timeline correlate to it, and leaves the master's global timeline with no correlation.
        session.setMasterTimebase("DSP");
        assertSame(dsp, session.getMasterTimebase());
        assertTrue(dsp.isMasterTimebase());
        assertFalse(arm.isMasterTimebase());
        assertSame(dsp.getGlobalTimeline(), session.getGlobalTimeline());
        assertSame(dsp.getGlobalTimeline(), arm.getGlobalTimeline().getCorrelatedTimeline());
        assertNull(dsp.getGlobalTimeline().getCorrelatedTimeline());

        session.removeTimebase("ARM");
        assertNull(session.getTimebase("ARM"));
    }

    @Test
    public void globalNowMovesTheTimelinesAndNotifiesOnTheEventThread() throws Exception {
        // createSession, unlike getTestSession, raises events on the session's event thread, which
        // the later assertions rely on.
        ISession session = server.createSession("Session.Now");
        Timeline timer = TimelineTest.masterWithTimer(session, true);
        boolean[] unregisteredCalled = new boolean[1];
        IGlobalTimebaseNowListener unregistered = s -> unregisteredCalled[0] = true;
        session.registerForNowEvent(unregistered);
        Thread[] listenerThread = new Thread[1];
        CountDownLatch called = new CountDownLatch(1);
        session.registerForNowEvent(s -> {
            listenerThread[0] = Thread.currentThread();
            called.countDown();
        });
        session.unregisterForNowEvent(unregistered);

        session.setGlobalNow(7000000, false);
        assertEquals(7000000, session.getGlobalNowTickCount(false));
        // 7,000,000 ticks of the 1 GHz global clock are 0.007 s, and the synced timer sits at 1000
        // + 5,000,000 / 1000 = 6000.
        assertEquals(0.007, session.getGlobalNowTime(EnumTimeUnits.SECONDS, false), 1e-12);
        assertEquals(6000, timer.getNowTickCount(EnumTickCountUnits.TICKS, false, null));
        // The listener runs asynchronously, so this waits up to 5 s for it before checking the
        // thread.
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), listenerThread[0]);
        assertFalse(unregisteredCalled[0]);
    }

    @Test
    public void zeroReferenceReachesEveryTimelineAndTimebase() throws Exception {
        ISession session = server.getTestSession("Session.Zero");
        Timeline timer = TimelineTest.masterWithTimer(session, false);
        session.setGlobalZero(3000000);
        // The timer has no sync point yet, so this local zero cannot be converted and the global
        // zero stays at 3,000,000.
        timer.setZero(1000, true);
        assertEquals(3000000, session.getGlobalZeroTickCount());
        // Tying local 0 to global 0 means local tick n maps to global n × 1000 from here on.
        timer.addSyncPointEvent(new SyncPointEvent(0, 0, 0, null), false);
        // At 1e10 ticks per second this timeline ticks ten times per 1 GHz global tick, which the
        // range check at the end depends on.
        Timeline fast = session.getTimebase("DSP").createTimeline("DSP.Fast", EnumClockFormat.TICKS, 1e10, 1, false);
        fast.addSyncPointEvent(new SyncPointEvent(0, 0, 0, null), false);
        Timebase arm = session.createTimebase("ARM", false);
        Timeline armCycles = arm.createTimeline("ARM.Cycles", EnumClockFormat.TICKS, 1e9, 1, true);
        session.setMasterTimebase("DSP");
        int[] zeroEvents = new int[1];
        session.registerForZeroChangedEvent(s -> zeroEvents[0]++);

        // 2,000,000 ticks at 1 GHz read back as 2.0 ms.
        session.setGlobalZero(2000000);
        assertEquals(2.0, session.getGlobalZeroTime(EnumTimeUnits.MILLISECONDS), 1e-9);

        zeroEvents[0] = 0;
        // Local 1000 maps to global 1,000,000. UpdateGlobally true sends it to the session and to
        // ARM's global timeline, and each change raises zero events synchronously.
        timer.setZero(1000, true);
        assertEquals(1000000, session.getGlobalZeroTickCount());
        assertEquals(1.0, session.getGlobalZeroTime(EnumTimeUnits.MILLISECONDS), 1e-9);
        assertEquals(1000000, armCycles.getZeroTickCount(EnumTickCountUnits.TICKS, null));
        assertTrue(zeroEvents[0] > 0);

        // Local 5000 becomes global 5,000,000, which reads 4,000,000 ticks, or 4 ms, past the
        // 1,000,000 zero.
        timer.setNow(5000, EnumTickCountUnits.TICKS, false, true, null);
        assertEquals(5000000, session.getGlobalNowTickCount(false));
        assertEquals(4000000, session.getGlobalNowTickCount(true));
        assertEquals(4.0, session.getGlobalNowTime(EnumTimeUnits.MILLISECONDS, true), 1e-9);

        // 1.0 ms past zero is 1,000,000 + 1,000,000 = 2,000,000 absolute, and the next call gives
        // 3,000,000 + 1,000,000 = 4,000,000, which is 4 ms.
        session.setGlobalNow(1.0, EnumTimeUnits.MILLISECONDS, true);
        assertEquals(2000000, session.getGlobalNowTickCount(false));
        session.setGlobalNow(3000000, true);
        assertEquals(4.0, session.getGlobalNowTime(EnumTimeUnits.MILLISECONDS, false), 1e-9);
        MinMaxTickCount range = new MinMaxTickCount();
        // The fast timeline is finer than a global tick, and the test expects a reading whose min
        // and max lie strictly on either side of the nominal count.
        fast.setNow(1.0, EnumTimeUnits.MILLISECONDS, true, false);
        fast.getNowTickCount(EnumTickCountUnits.TICKS, false, range);
        assertTrue(range.min < range.nominal && range.nominal < range.max);
    }

    @Test
    public void wallClockIsReadThroughTheGlobalTimeline() throws Exception {
        ISession session = server.getTestSession("Session.WallClock");
        TimelineTest.masterWithTimer(session, false);
        try {
            // Before setWallClockTime there is no reference pair, so converting throws
            // NoSyncPointDataException.
            session.getWallClockTime(5000000, false);
            fail();
        } catch (NoSyncPointDataException expected) {
        }
        session.setWallClockTime(1000000, 1700000000000L);
        // The reference pairs global 1,000,000 with the given milliseconds, and 4,000,000 more
        // ticks at 1 GHz add 4 ms.
        assertEquals(1700000000004L, session.getWallClockTime(5000000, false));
        assertEquals(1700000000000L, session.getWallClockTime(1000000, false));
    }

    @Test
    public void coalescedSlaveSessionConvertsIntoTheMasterSessionsTicks() throws Exception {
        ISession master = server.getTestSession("Session.CoalesceMaster");
        Timeline dspCycles = master.createTimebase("DSP", true)
            .createTimeline("DSP.Cycles", EnumClockFormat.TICKS, 1e9, 1, true);
        ISession slave = server.getTestSession("Session.CoalesceSlave");
        // Named to sort after the session's WallClock timebase, which has no global timeline.
        Timebase m3 = slave.createTimebase("m3", true);
        Timeline m3Cycles = m3.createTimeline("M3.Cycles", EnumClockFormat.TICKS, 1e8, 1, true);
        Timeline m3Timer = m3.createTimeline("M3.Timer", EnumClockFormat.TICKS, 1e6, 1, false);
        // The 1 MHz timer's local 10 equals 1000 ticks on the 100 MHz M3.Cycles, so one timer tick
        // is 100 of those.
        m3Timer.addSyncPointEvent(new SyncPointEvent(0, 10, 1000, null), false);

        slave.coalesce(slave, master);
        assertSame(dspCycles, m3Cycles.getCorrelatedTimeline());
        slave.split(slave, master);
        assertNull(m3Cycles.getCorrelatedTimeline());

        slave.coalesce(slave, master);
        // M3.Cycles 1000 is tied to DSP.Cycles 50,000, and each M3 tick spans 10 DSP ticks.
        m3Cycles.addSyncPointEvent(new SyncPointEvent(0, 1000, 50000, null), false);
        // The round trip returns 20 whether or not refresh has been run.
        assertEquals(20, m3Timer.getLocalTickCount(m3Timer.getGlobalTickCount(20), false));
        slave.refresh();
        // After refresh, local 20 → M3 1000 + 10 × 100 = 2000 → DSP 50,000 + 1000 × 10 = 60,000.
        assertEquals(60000, m3Timer.getGlobalTickCount(20));
        assertEquals(20, m3Timer.getLocalTickCount(60000, false));
        assertNull(dspCycles.getCorrelatedTimeline());

        slave.split(slave, master);
        assertNull(m3Cycles.getCorrelatedTimeline());
        // Once split, conversion stops at the slave's own global timeline and gives 2000 again.
        assertEquals(2000, m3Timer.getGlobalTickCount(20));
    }
}
