package com.ti.uia.globaltimebase.timeline;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a collection of SyncPointEvent objects
 */
public class SyncPointEventList implements Iterable<SyncPointEvent>
{
    /**
     * Collection of sync point events.
     */
    private Vector<SyncPointEvent> eventList;

    /**
     * Constructor.
     */
    public SyncPointEventList()
    {
        // add() keeps no order; call sort() to order events by SyncPointEvent.compareTo.
        eventList = new Vector<SyncPointEvent>();
    }

    /**
     * Finds and returns the event in the syncpoint event list by sequence number.
     * @param sequenceNumber sequence number of event
     * @return synchronization event
     */
    public SyncPointEvent find(long sequenceNumber)
    {
        SyncPointEvent event = null;

        // Linear scan; with duplicate sequence numbers the earliest entry wins. Returns null if
        // none matches.
        for(SyncPointEvent e : eventList)
        {
            if(e.getSequenceNumber() == sequenceNumber)
            {
                event = e;
                break;
            }
        }
        return event;
    }

    /**
     * Get SyncPointEvent at a given index
     * @param eventIndex - index to collection entry to return.
     * @return SyncPointEvent in collection who's index matches that of eventIndex
     */
    public SyncPointEvent get(int eventIndex)
    {
        // An index equal to size passes this check, and Vector.get then throws
        // ArrayIndexOutOfBoundsException.
        if(eventIndex > eventList.size())
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        return eventList.get(eventIndex);
    }

    /**
      * Get the size of the SyncPointEventsList list.
     * @return Size of the SyncPointEventsList collection
     */
    public int size()
    {
        return eventList.size();
    }

    /**
      * Append an event to the SyncPointEventsList list.
     * @param event - event to append.
     */
    public void add(SyncPointEvent event)
    {
        eventList.add(event);
    }

    /**
     * Remove a given event from the SyncPointEventsList list.
     * @param event - event to remove.
     */
    public void remove(SyncPointEvent event)
    {
        // Removes only the first equal entry; does nothing if the event is absent.
        eventList.remove(event);
    }

    /**
      * Clear the SyncPointEventsList list.
     */
    public void clear()
    {
        eventList.clear();
    }

    /**
      * Sort the SyncPointEventsList list.
     */
    public void sort()
    {
        if(eventList.size() > 0)
        {
            // Collections.sort is stable, so events that compare equal keep their insertion order.
            Collections.sort(eventList);
        }
    }

    /////////////////////////////////
    // Iterator
    /////////////////////////////////

    /**
     * Current index in the collection for the iterator.
     */
    private int currentIndex = -1;

     /**
      * Reset the iterator.
     */
    public void reset()
    {
        // The cursor is shared by all callers; iterator() resets it but walks separately from it.
        currentIndex = -1;
    }

    /**
    * Getter to return the current IterationData value.
    * @return IterationData value for the current index
    */
    public SyncPointEvent getCurrent()
    {
        SyncPointEvent result = null;

        // Call only after next() has returned a value; at -1 the Vector rejects the index.
        if (eventList.size() > currentIndex)
        {
            result = eventList.get(currentIndex);
        }
        return result;
    }

    /**
    * Test to see if the data structure contains any more IterationData objects.
    * @return returns true if there is another IterationData object within the enumerator.
    */
    public boolean hasNext()
    {
        boolean result = false;

        if ((currentIndex + 1) < eventList.size())
        {
            result = true;
        }
        return result;
    }

    /**
    * Update the enumerator to the next IterationData object.
    * @return returns the next IterationData object or null if no more exist.
    */
    public SyncPointEvent next()
    {
        SyncPointEvent result = null;

        if (hasNext())
        {
            currentIndex++;
            result = getCurrent();
        }
        return result;
    }

    /**
     * Get an Iterator to run through the list of SyncPointEvent objects.
     * @return Iterator for the list
     */
    @Override
    public Iterator<SyncPointEvent> iterator()
    {
        reset();
        return eventList.iterator();
    }

    /**
    * Remove the current SyncPointEvent from the SyncPointEventList.
    */
    public void remove()
    {
        if ((currentIndex >= 0) &&
            (currentIndex < eventList.size()))
        {
            // Removes by index, so the current slot is dropped even if an equal event sits
            // earlier.
            eventList.remove(currentIndex);

            // Step back, so that next() returns the event that moved into the removed slot.
            currentIndex--;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
}
