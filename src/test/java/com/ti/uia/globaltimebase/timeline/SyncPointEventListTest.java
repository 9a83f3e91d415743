/*
 * Checks that sorting orders events by their second constructor argument, breaking ties by the
 * first, which find also matches, and that removing during iteration keeps the cursor on the
 * following event.
 */
package com.ti.uia.globaltimebase.timeline;

import org.junit.Test;

import static org.junit.Assert.*;

public class SyncPointEventListTest {
    @Test
    public void sortOrdersByLocalTickCountThenSequenceNumberAndFindUsesTheSequenceNumber() {
        SyncPointEvent late = new SyncPointEvent(1, 500, 0, null);
        SyncPointEvent secondAt100 = new SyncPointEvent(3, 100, 0, null);
        // Its third argument 9 exceeds secondAt100's 0, yet it sorts first, so the tie at 100 is
        // settled by 2 before 3.
        SyncPointEvent firstAt100 = new SyncPointEvent(2, 100, 9, null);
        SyncPointEventList list = new SyncPointEventList();
        list.add(late);
        list.add(secondAt100);
        list.add(firstAt100);
        list.sort();
        assertSame(firstAt100, list.get(0));
        assertSame(secondAt100, list.get(1));
        assertSame(late, list.get(2));
        assertSame(secondAt100, list.find(3));
        assertNull(list.find(7));
    }

    @Test
    public void removeWhileIteratingVisitsTheEventThatFollows() {
        SyncPointEvent first = new SyncPointEvent(0, 100, 0, null);
        SyncPointEvent second = new SyncPointEvent(1, 200, 0, null);
        SyncPointEventList list = new SyncPointEventList();
        list.add(first);
        list.add(second);
        assertSame(first, list.next());
        // Removing the event just returned must not make the next call skip second.
        list.remove();
        assertSame(second, list.next());
    }
}
