/*
 * Checks the server's session bookkeeping. Sessions are shared by name and counted per create, and
 * the last release disposes the session and ends its event thread. Concurrent creates and releases
 * keep one session and an exact count. Test sessions deliver events on the calling thread.
 */
package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.ISessionInternal;
import com.ti.uia.globaltimebase.session.Timebase;
import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;

public class GlobalTimebaseServerTest {
    private final GlobalTimebaseServer server = GlobalTimebaseServer.getInstance();

    /**
     * Counts the live threads named MemoryServer.EventQueue, one of which belongs to each session
     * made by createSession.
     */
    private static long liveEventThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.isAlive() && t.getName().equals("MemoryServer.EventQueue")).count();
    }

    @Test
    public void sessionsAreSharedByNameAndDisposedWhenTheLastReferenceIsReleased() throws Exception {
        ISession first = server.createSession("Server.Zeta");
        assertSame(first, server.createSession("Server.Zeta"));
        server.createSession("Server.Alpha");
        List<String> names = server.getListOfSessionNames();
        // The name list comes back sorted, so Alpha precedes Zeta even though Zeta was created
        // first.
        assertTrue(names.indexOf("Server.Alpha") < names.indexOf("Server.Zeta"));

        long threads = liveEventThreads();
        server.releaseSession(first);
        assertTrue(server.doesSessionExist("Server.Zeta"));
        // Two creates took two references, so only this second release removes and disposes the
        // session.
        server.releaseSession(first);
        assertFalse(server.doesSessionExist("Server.Zeta"));
        assertFalse(server.getListOfSessionNames().contains("Server.Zeta"));
        assertTrue(((ISessionInternal) first).isDisposed());
        // The event thread ends on its own after dispose, so this polls for up to 100 × 20 ms = 2
        // s before checking the count.
        for (int i = 0; i < 100 && liveEventThreads() == threads; i++) {
            Thread.sleep(20);
        }
        assertEquals(threads - 1, liveEventThreads());
        assertNotSame(first, server.createSession("Server.Zeta"));
    }

    private static void onFourThreads(Runnable work) throws InterruptedException {
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(work);
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }

    @Test
    public void concurrentCallersShareOneSessionAndItsCount() throws Exception {
        Set<ISession> created = ConcurrentHashMap.newKeySet();
        onFourThreads(() -> {
            for (int i = 0; i < 20000; i++) {
                created.add(server.createSession("Server.Race"));
            }
        });
        assertEquals(1, created.size());
        ISession session = created.iterator().next();
        // 4 threads × 20,000 creates each = 80,000 references, and the same number of releases
        // brings the count back to zero.
        assertEquals(80000, ((ISessionInternal) session).getReferenceCount());
        onFourThreads(() -> {
            for (int i = 0; i < 20000; i++) {
                server.releaseSession(session);
            }
        });
        assertFalse(server.doesSessionExist("Server.Race"));
    }

    @Test
    public void testSessionRaisesEventsOnTheCallersThread() throws Exception {
        // getTestSession skips the event thread, so the listener has run by the time setGlobalNow
        // returns.
        ISession session = server.getTestSession("Server.Test");
        Timebase dsp = session.createTimebase("DSP", true);
        dsp.createTimeline("DSP.Cycles", true);
        Thread[] caller = new Thread[1];
        session.registerForNowEvent(s -> caller[0] = Thread.currentThread());
        session.setGlobalNow(5, false);
        assertSame(Thread.currentThread(), caller[0]);
    }
}
