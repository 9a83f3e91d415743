/*
 * Runs one session end to end: a master timebase gets a 1 GHz global timeline and a 1 MHz local
 * timer, and a single sync point ties local tick 1000 to global tick 2,000,000. Ticks are then
 * converted both ways, and the global now is set and read back. The now listener runs on the
 * session's event thread, so the main thread waits on the latch before it reads the timer and
 * releases the session.
 */
import com.ti.uia.globaltimebase.EnumTickCountUnits;
import com.ti.uia.globaltimebase.EnumTimeUnits;
import com.ti.uia.globaltimebase.GlobalTimebaseServer;
import com.ti.uia.globaltimebase.ISession;
import com.ti.uia.globaltimebase.session.Timebase;
import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.SyncPointEvent;
import com.ti.uia.globaltimebase.timeline.Timeline;

import java.util.concurrent.CountDownLatch;

/**
 * Puts a 1 MHz local timer onto a 1 GHz global timeline and sets the global now.
 */
public class GlobalTimebaseExample {
    public static void main(String[] args) throws Exception {
        GlobalTimebaseServer server = GlobalTimebaseServer.getInstance();
        ISession session = server.createSession("Example");
        Timebase dsp = session.createTimebase("DSP", true);
        dsp.createTimeline("DSP.Cycles", EnumClockFormat.TICKS, 1e9, 1, true);
        Timeline timer = dsp.createTimeline("DSP.Timer", EnumClockFormat.TICKS, 1e6, 1, false);
        timer.addSyncPointEvent(new SyncPointEvent(0, 1000, 2000000, null), false);

        // One timer tick spans 1000 global ticks, so 2,000,000 + (3000 − 1000) × 1000 gives
        // 4,000,000, and the reverse call returns 3000.
        long global = timer.getGlobalTickCount(3000);
        System.out.println("local 3000 -> global " + global);
        System.out.println("global " + global + " -> local " + timer.getLocalTickCount(global, false));

        CountDownLatch nowChanged = new CountDownLatch(1);
        session.registerForNowEvent(s -> {
            System.out.println("now changed in session " + s.getName() + ": "
                + s.getGlobalNowTime(EnumTimeUnits.MILLISECONDS, false) + " ms");
            nowChanged.countDown();
        });
        // The timer's now becomes 1000 + (7,000,000 − 2,000,000) / 1000 = 6000 ticks, and the
        // listener prints 7,000,000 ns as 7 ms.
        session.setGlobalNow(7000000, false);
        nowChanged.await();
        System.out.println("timer now: " + timer.getNowTickCount(EnumTickCountUnits.TICKS, false, null) + " ticks");

        server.releaseSession(session);
    }
}
