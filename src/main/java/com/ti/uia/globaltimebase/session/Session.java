package com.ti.uia.globaltimebase.session;

import com.ti.uia.globaltimebase.EnumTickCountUnits;
import com.ti.uia.globaltimebase.EnumTimeUnits;
import com.ti.uia.globaltimebase.IGlobalTimebaseNowListener;
import com.ti.uia.globaltimebase.IGlobalTimebaseZeroListener;
import com.ti.uia.globaltimebase.ISession;
import com.ti.uia.globaltimebase.InvalidSessionConfigurationException;
import com.ti.uia.globaltimebase.NoSyncPointDataException;
import com.ti.uia.globaltimebase.eventthread.EventHandlerThread;
import com.ti.uia.globaltimebase.eventthread.NowChangedEvent;
import com.ti.uia.globaltimebase.eventthread.ZeroChangedEvent;
import com.ti.uia.globaltimebase.timeline.ClockSettings;
import com.ti.uia.globaltimebase.timeline.EnumClockFormat;
import com.ti.uia.globaltimebase.timeline.SyncPointEvent;
import com.ti.uia.globaltimebase.timeline.Timeline;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds named timebases, a wall-clock timeline and listeners, and raises change events on its own
 * EventHandlerThread unless it was built for a single-threaded unit test.
 */
public class Session implements ISessionInternal, IDisposable {
    /**
     * fireNowChangedEvent iterates a copy of this list, so listeners may register or unregister
     * while it runs.
     */
    private Vector<IGlobalTimebaseNowListener> listOfNowEventListeners = new Vector<IGlobalTimebaseNowListener>();

    private Vector<IGlobalTimebaseZeroListener> listOfZeroChangedEventListeners = new Vector<IGlobalTimebaseZeroListener>();

    private TreeMap<String, Timebase> timebasesByName = new TreeMap<String, Timebase>();
    
    int numTimebases = 0;

    private EventHandlerThread eventHdlrThread;

    /**
     * One event object per kind is reused, so the queue's duplicate check merges raises that
     * happen while one is still pending.
     */
    private NowChangedEvent nowChangedEvent = null;
    private ZeroChangedEvent zeroChangedEvent = null;

    private String name;

    private Timebase wallClockTimebase = null;
    private Timeline wallClockTimeline = null;

    private Timebase masterTimebase = null;

    private int refCount = 0;

    private boolean isSingleThreadedUnitTest = false;

    public Session(String sessionName) {
        name = sessionName;
        // Every session starts its own event thread, including unit-test sessions; dispose()
        // cancels it.
        eventHdlrThread = new EventHandlerThread();
        nowChangedEvent = new NowChangedEvent(this);
        zeroChangedEvent = new ZeroChangedEvent(this);
        // WallClock is the first timebase stored; when the master is looked up with none set, the
        // first timebase in name order becomes master.
        wallClockTimebase = createTimebase("WallClock", false);
        wallClockTimeline =
            new Timeline(wallClockTimebase, "WallClock", new ClockSettings(null, EnumClockFormat.JAVASYSTEMTIME,
                EnumTimeUnits.MILLISECONDS.getDouble(), 1L, false), false, null);
    }

    public Session(String sessionName, boolean isUnitTest) {
        this(sessionName);
        // The flag is set only after construction, so only event dispatch differs between the two
        // modes, not the set-up.
        isSingleThreadedUnitTest = isUnitTest;
    }

    @Override
    public void registerForNowEvent(IGlobalTimebaseNowListener listener) {
        listOfNowEventListeners.add(listener);
    }

    @Override
    public void unregisterForNowEvent(IGlobalTimebaseNowListener listener) {
        listOfNowEventListeners.remove(listener);
    }

    @Override
    public void registerForZeroChangedEvent(IGlobalTimebaseZeroListener listener) {
        listOfZeroChangedEventListeners.add(listener);
    }

    @Override
    public void unregisterForZeroChangedEvent(IGlobalTimebaseZeroListener listener) {
        listOfZeroChangedEventListeners.remove(listener);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getReferenceCount() {
        return refCount;
    }

    @Override
    public void incrReferenceCount() {
        this.refCount++;
    }

    @Override
    public void decrReferenceCount() {
        this.refCount--;
    }

    @Override
    public Timebase getTimebase(String timebaseName) {
        return timebasesByName.get(timebaseName);
    }

    @Override
    public Timebase createTimebase(String timebaseName, boolean isMasterTimebase) {
        Timebase result = null;
        // A duplicate name returns null and leaves the existing timebase untouched.
        if (timebasesByName.containsKey(timebaseName) == false) {
            result = new Timebase(this, timebaseName);
            timebasesByName.put(timebaseName, result);
            if (isMasterTimebase) {
                setMasterTimebase(result.getName());
            } else {
                // Correlate each new, non-master Timebase's globalTimeline with
                // this Session's globalTimeline
                Timeline globalTimeline = result.getGlobalTimeline();
                if (globalTimeline != null) {
                    globalTimeline.setTimebaseGlobalTimeline(this.getGlobalTimeline());
                }
            }
        }
        return result;

    }

    @Override
    public void removeTimebase(String timebaseName) {
        // An unknown name is ignored.
        if (timebasesByName.containsKey(timebaseName)) {
            // A removed master is forgotten, so the next getMasterTimebase() picks a new one.
            if (timebasesByName.remove(timebaseName) == masterTimebase) {
                masterTimebase = null;
            }
            numTimebases--;
       }

    }

    @Override
    public void setMasterTimebase(String timebaseName) {
        // Assign the masterTimebase property
        masterTimebase = getTimebase(timebaseName);

        // An unknown name leaves masterTimebase null, so the next getMasterTimebase() picks the
        // first timebase again.
        if (masterTimebase != null) {
            masterTimebase.setIsMasterTimebase(true);

            // The master Timebase's globalTimeline is the Session's
            // globalTimeline; it is not correlated with any other timeline.

            Timeline globalTimeline = masterTimebase.getGlobalTimeline();
            if (globalTimeline != null) {
                globalTimeline.setTimebaseGlobalTimeline(null);
            }
            
            // Set all other Timeline objects to correlate with the this Session's globalTimeline
            for (Timebase timebase : timebasesByName.values()) {
                // Every non-master timebase is demoted and its global timeline is correlated with
                // the master's global timeline.
                if (timebase != masterTimebase) {
                    timebase.setIsMasterTimebase(false);
                    Timeline timebaseGlobalTimeline = timebase.getGlobalTimeline();
                    if (timebaseGlobalTimeline != null) {
                        timebaseGlobalTimeline.setTimebaseGlobalTimeline(globalTimeline);
                    }
                }
            }
        }
    }

    @Override
    public Timebase getMasterTimebase() {
        // Get the master timebase, or if it isn't set, set the master and
        // return it.
        if (this.masterTimebase == null) {
            // The first timebase in name order becomes master; with no timebases at all, the index
            // 0 access throws ArrayIndexOutOfBoundsException.
            setMasterTimebase(((Timebase)timebasesByName.values().toArray()[0]).getName());
        }
        return this.masterTimebase;
    }

    @Override
    public Timeline getLocalTimeline(String timelineName) {
        Timeline result = null;

        // Timebases are searched in name order, and the first timebase holding a matching timeline
        // wins.
        for (Timebase timebase : timebasesByName.values()) {
            result = timebase.getTimeline(timelineName);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /***
     * 
     * @return The Session's globalTimeline
     */
    @Override
    public Timeline getGlobalTimeline() {
        Timeline result = null;
        // The Session's globalTimeline is the master timebase's globalTimeline
        Timebase masterTimebase = getMasterTimebase();
        if (masterTimebase != null){
            result = masterTimebase.getGlobalTimeline();        
        }
        return result;
    }

    /***
     * Get the global time when invoked.
     * 
     * @param isOffsetFromZero
     * @return the Global Now in ticks; offset by zero if offset argument is
     *         true.
     */
    @Override
    public long getGlobalNowTickCount(boolean isOffsetFromZero) {
        return getGlobalTimeline().getNowTickCount(EnumTickCountUnits.TICKS, isOffsetFromZero, null);
    }

    /***
     * Set the global now time offset by GlobalZeroTimeRef if isOffsetFromZero
     * is true.
     * 
     * @param globalTickCount in ticks
     * @param isOffsetFromZero
     * @throws NoSyncPointDataException
     */
    @Override
    public void setGlobalNow(long globalTickCount, boolean isOffsetFromZero) throws NoSyncPointDataException {
        getGlobalTimeline().setNow(globalTickCount, EnumTickCountUnits.TICKS, isOffsetFromZero, true, null);
    }
 
    /***
     * Get the global Now Time
     * @param units of type EnumTimeUnits
     * @param isOffsetFromZero Set true if you want the time to be offset by the GlobalZeroTime
     * @return The time in the specified time units.
     */
    @Override
    public double getGlobalNowTime(EnumTimeUnits units, boolean isOffsetFromZero) {
        return getGlobalTimeline().getNowTime(units, isOffsetFromZero, null);
    }

    /***
     * Sets the global Now time
     * @param globalTime the time in the specified time units.
     * @param units of type EnumTimeUnits
     * @param isOffsetFromZero Set true if you want the time to be offset by the GlobalZeroTime
     */
    @Override
    public void setGlobalNow(double globalTime, EnumTimeUnits units, boolean isOffsetFromZero) {
        getGlobalTimeline().setNow(globalTime, units, isOffsetFromZero, true);
    }

    @Override
    public void setGlobalZero(double globalZeroTime, EnumTimeUnits units) {
        long globalTickCount = getGlobalTimeline().getTickCount(globalZeroTime, units, false, EnumTickCountUnits.TICKS, null);
        getGlobalTimeline().setZero(globalTickCount, true);        
    }

    @Override
    public void setGlobalZero(long globalZeroTickCount) {
        getGlobalTimeline().setZero(globalZeroTickCount, true);
    }

    @Override
    public double getGlobalZeroTime(EnumTimeUnits units) {
        return getGlobalTimeline().getZeroTime(units, null);
    }

    @Override
    public long getGlobalZeroTickCount() {
        return getGlobalTimeline().getZeroTickCount(EnumTickCountUnits.TICKS, null);
    }

    /**
     * Each call adds one sync point that pairs a global tick count with a system time in
     * milliseconds on the wall-clock timeline.
     */
    @Override
    public void setWallClockTime(long globalTimeInTicks, long systemTimeMS) {
        
        // Correlate the wall clock timeline with the session's globalTimeline.
        wallClockTimeline.setTimebaseGlobalTimeline(getGlobalTimeline());
        // Store the global time and the system time
        // in the wall clock timeline's Syncpoint list.
        wallClockTimeline.addSyncPointEvent(new SyncPointEvent(0L, systemTimeMS, globalTimeInTicks, null), false);
    }

    /***
     * Get the System wallClock time for the given global time.
     * 
     * @param globalTimeInTicks global device time in ticks
     * @param isOffsetFromZeroTimeRef true if the globalTimeInTicks should be offset by the global zero time.
     * @return the local System wallClock time in MilliSeconds.
     * @throws NoSyncPointDataException 
     */
    @Override
    public long getWallClockTime(long globalTimeInTicks, boolean isOffsetFromZeroTimeRef) throws NoSyncPointDataException {
        long result = 0;
        // Without a correlated timeline this throws rather than returning 0.
        if (wallClockTimeline.getCorrelatedTimeline() != null) {
            result = wallClockTimeline.getLocalTickCount(globalTimeInTicks, isOffsetFromZeroTimeRef);
        } else {
            throw new NoSyncPointDataException("Wall clock timeline has null sessionGlobalTimeline.");
        }
        return result;
    }

    /***
     * Coalesce the slaveSession's global timebase with the masterSession's global timebase.
     * The slave's uncorrelated globalTimeline is correlated with the
     * masterSession's uncorrelated globalTimeline.
     * 
     * @param slaveSession the session whose global timeline is correlated with the master.
     * @param masterSession the session providing the global timeline.
     */
    @Override
    public void coalesce(ISession slaveSession, ISession masterSession) throws InvalidSessionConfigurationException {
        // The slave must be separate from the master.  If there is no slave timebase, throw an exception
        Timebase slaveTimebase = null;
        // The slave side is the first timebase in name order whose global timeline has no
        // correlated timeline; timebases without a global timeline, such as WallClock, are skipped.
        for (Timebase timebase : ((Session)slaveSession).timebasesByName.values()) {
            if (timebase.getGlobalTimeline() != null && timebase.getGlobalTimeline().getCorrelatedTimeline() == null) {
                slaveTimebase = timebase;
                break;
            }
        }
        if (slaveTimebase != null) { 
            // The slave is correlated with the first uncorrelated timebase of the master session;
            // if there is none, the slave stays uncorrelated and no exception is thrown.
            for (Timebase timebase : ((Session)masterSession).timebasesByName.values()) {
                if (timebase.getGlobalTimeline() != null && timebase.getGlobalTimeline().getCorrelatedTimeline() == null) {
                    slaveTimebase.getGlobalTimeline().setTimebaseGlobalTimeline(timebase.getGlobalTimeline());
                    break;
                }
            }
        } else {
            throw new InvalidSessionConfigurationException("No Slave timebase found with sessionGlobalTimeline == null");
        }
    }


    /***
     * Sever the Slave Session's global Timebase correlation relationship with the Master Session.
     * @param slaveSession
     * @param masterSession
     */
    @Override
    public void split(ISession slaveSession, ISession masterSession) {
        //Find the master session global timebase 
        Timebase masterTimebase = null;
        // The master side is the first timebase in name order whose global timeline is
        // uncorrelated; if there is none, as in coalesce, nothing is severed.
        for (Timebase timebase : ((Session)masterSession).timebasesByName.values()) {
            if (timebase.getGlobalTimeline() != null && timebase.getGlobalTimeline().getCorrelatedTimeline() == null) {
                masterTimebase = timebase;
                break;
            }
        }
        // Find the slave global timebase and set its globalTimeline's correlated timeline to null;
        for (Timebase timebase : ((Session)slaveSession).timebasesByName.values()) {
            // Only the first slave timebase correlated with that timeline is severed.
            if (masterTimebase != null && timebase.getGlobalTimeline() != null
                    && timebase.getGlobalTimeline().getCorrelatedTimeline() == masterTimebase.getGlobalTimeline()){
                timebase.getGlobalTimeline().setTimebaseGlobalTimeline(null);
                break;
            }           
        }
         
    }
    
    /***
     * Sets the globalNow property for all sibling timebases in this session
     * @param caller the timebase to exclude from the timebases being invoked.
     * @param globalDeviceTimeInTicks is the time (global) to be used for all sibling timebases.
     */
    @Override
    public void setNowForOtherTimebases(Timebase caller, long globalDeviceTimeInTicks) {
        for (ITimebaseInternal bt : timebasesByName.values()) {
            // The caller is skipped by identity, so a timebase that is propagating its own change
            // is not called back.
            if (bt != caller) {
                bt.setGlobalNow(globalDeviceTimeInTicks);
            }
        }
    }

    /***
     * Sets the globalZero property for all sibling timebases in this session
     * @param caller the timebase to exclude from the timebases being invoked.
     * @param globalZeroTickCount is the time (global) to be used for all sibling timebases.
     */
    @Override
    public void setZeroForOtherTimebases(Timebase caller, long globalZeroTickCount) {
        for (ITimebaseInternal bt : timebasesByName.values()) {
            // The caller is skipped by identity, as in setNowForOtherTimebases.
            if (bt != caller) {
                bt.setGlobalZeroFromGlobalTickCount(globalZeroTickCount);
            }
        }
    }

    /***
     * Iterate through all the timebases and call their refresh method.
     */
    @Override
    public void refresh() {
        for (Timebase timebase : timebasesByName.values()) {
            timebase.refresh();
        }
    }

    @Override
    public void raiseNowChangedEvent() {
        // Events are queued for the event thread; an interrupt is printed and the event is not
        // raised.
        if (isSingleThreadedUnitTest == false) {
            try {
                eventHdlrThread.add(nowChangedEvent);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // In unit-test mode, listeners run synchronously on the caller's thread before this
            // method returns.
            fireNowChangedEvent();
        }
    }

    public void fireNowChangedEvent() {
        for (IGlobalTimebaseNowListener listener : new Vector<IGlobalTimebaseNowListener>(listOfNowEventListeners)) {
            listener.onTimebaseNowChanged(this);
        }
    }

    @Override
    public void raiseZeroChangedEvent() {
        if (isSingleThreadedUnitTest == false) {
            try {
                eventHdlrThread.add(zeroChangedEvent);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            fireZeroChangedEvent();
        }
    }

    public void fireZeroChangedEvent() {
        for (IGlobalTimebaseZeroListener listener : new Vector<IGlobalTimebaseZeroListener>(listOfZeroChangedEventListeners)) {
            listener.onTimebaseZeroChanged(this);
        }
    }

    @Override
    public boolean isDisposed() {
        return isDisposed;
    }

    private volatile boolean isDisposed = false;

    @Override
    public synchronized void dispose() {
        // if already disposed...return
        if (isDisposed) {
            return;
        }
        isDisposed = true;

        // de-register all listeners
        listOfNowEventListeners.clear();
        // Listeners are cleared before the thread is stopped, so events already queued find no one
        // to notify; a dispatch already running goes on over its own copy of the list.
        listOfZeroChangedEventListeners.clear();
        
        // dispose all timebases
        for (Timebase timebase : timebasesByName.values()) {
            timebase.dispose();
        }
        
        // The map is cleared only after each timebase has been disposed.
        timebasesByName.clear();
        // Cancelling interrupts the event thread; its run loop then disposes the handler, which
        // drops pending events.
        eventHdlrThread.cancel();
    }
}
