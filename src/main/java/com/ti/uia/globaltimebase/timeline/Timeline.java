package com.ti.uia.globaltimebase.timeline;

import com.ti.uia.globaltimebase.EnumTickCountUnits;
import com.ti.uia.globaltimebase.EnumTimeUnits;
import com.ti.uia.globaltimebase.ITimeline;
import com.ti.uia.globaltimebase.NoSyncPointDataException;
import com.ti.uia.globaltimebase.session.Timebase;

import java.util.Iterator;

/**
 * Maps one processor's local tick counter onto a global timeline. Each clock segment in
 * clockSettingsList holds one tick rate, and sync points tie local tick counts to global ones.
 * Iterating over a Timeline walks those clock segments.
 */
public class Timeline implements ITimeline, Iterable<ClockSettings> {

    /**
     * Caps how many timeline hops the recursive global/local conversions follow. Going past it
     * throws IndexOutOfBoundsException, which is unchecked, rather than NoSyncPointDataException.
     */
    private static final int MAXRECURSIONDEPTH = 5;

    // contains a correlation point per clock segment
    private ClockTimeline clockSettingsList = null;

    // if false, then this timeline must have a correlated timeline to
    // correlate with (e.g. ARM timeline must have DSP timeline to correlate
    // with, etc.). The "global" timeline must have isGlobal == true. Can think
    // of non-global timelines as "local" timelines (relative to the "global"
    // timeline)
    private boolean isGlobalTimeline;

    // optional field. This is a reference to a timeline that can be used to
    // correlate time values with. If null, then this timeline must have a true
    // isGlobal field value
    private Timeline correlatedTimeline = null;

    private String name;


    // the timebase this timeline is based on; useful for reading
    // timebase-specific settings
    private Timebase timebase;

    // optional field. Used for configurations where there is one local timeline
    // with an attached second-tier multi-timebase timeline (where the second-tier
    // may reference yet another tier). This is used only when we want to create
    //a correlation between two timebases for the purpose of reading/writing from
    // shared RAM or USITL buffer (stream buffer, event buffer, etc)
    private Timebase masterTimebase = null;

    // a list of SyncPoint events that correlates local time to global time
    private SyncPointEventList syncPointEventList;

    // holds a nominal (most likely), min and max time offset value relative
    // to some base time of the timeline itself.
    private MinMaxTickCount zeroOffsetTickCount = new MinMaxTickCount();

    // holds a nominal (most likely), min and max time offset value relative
    // to some base time of the timeline itself.
    private MinMaxTime zeroOffsetTime = new MinMaxTime();

    // holds a nominal (most likely), min and max "now" value relative to the
    // time when this object was created. The "now" value is the current time
    // that is kept synced with the current tick counts on the local processor
    // this timeline represents. During synchronization, these values help
    // adjust for cross-core, interrupt-based latency
    private MinMaxTickCount nowMinMaxTickCount = new MinMaxTickCount();

    // used internally to create an equivalent time-based correlation point
    // for a tick-count correlation point
    private long seqNumForTimeBasedSyncPoints = 0;

    // holds a nominal (most likely), min and max "now" value relative to the
    // time when this object was created. The "now" value is the current time
    // that is kept synced with the current tick counts on the local processor
    // this timeline represents. During synchronization, these values help
    // adjust for cross-core, interrupt-based latency
    private MinMaxTime nowMinMaxTime = new MinMaxTime();

    private boolean isTimeToTickCountConversionSupported = true;

    public Timeline(Timebase timebase, String name, ClockSettings initialClockSettings,
                    boolean isGlobalTimeline, Timeline globalTimeline) {
        super();
        this.name = name;
        this.timebase = timebase;
        this.masterTimebase = null;
        this.syncPointEventList = new SyncPointEventList();
        this.clockSettingsList =
                new ClockTimeline(this, initialClockSettings);
        this.isGlobalTimeline = isGlobalTimeline;
        // A global timeline ignores globalTimeline and never has a correlated timeline.
        if (isGlobalTimeline == false) {
            this.correlatedTimeline = globalTimeline;
        } else {
            this.correlatedTimeline = null;
        }
        this.nowMinMaxTime.units = EnumTimeUnits.SECONDS;
        this.nowMinMaxTickCount.units = EnumTickCountUnits.TICKS;
    }

    @Override
    public String getName() { return this.name; }

    @Override
    public Timebase getTimebase() { return this.timebase; }

    public boolean isGlobalTimeline() { return this.isGlobalTimeline; }

    /**
     * If value is set to true, allows this timeline to be treated
     * as the global
     */
    public void setIsGlobalTimeline(boolean value) {
        this.isGlobalTimeline = value;
    }

    @Override
    public void setIsTimeToTickCountConversionSupported(boolean value) {
        this.isTimeToTickCountConversionSupported = value;
    }

    @Override
    public boolean isTimeToTickCountConversionSupported() {
        return this.isTimeToTickCountConversionSupported;
    }

    /**
     * Sets the current time (now). The next synchronization event will
     * over-write this value
     */
    @Override
    synchronized public void setNow(double localTime, EnumTimeUnits units,
                                    boolean isOffsetFromZero,
                                    boolean UpdateGlobally) {
        // absLocalTime, in seconds like the zero offset, is stored as the nominal time, and the
        // absolute tick count is converted from it.
        double absLocalTime = localTime / units.getDouble();
        if (isOffsetFromZero) {
            absLocalTime += this.zeroOffsetTime.nominal;
        }


        long nowTickCount =
                getTickCount(absLocalTime, EnumTimeUnits.SECONDS,
                             false,
                             EnumTickCountUnits.TICKS, null);
        this.nowMinMaxTime.nominal = absLocalTime;
        this.nowMinMaxTickCount.nominal = nowTickCount;
        if (isOffsetFromZero) {
                this.nowMinMaxTime.min =
                absLocalTime - this.zeroOffsetTime.getMinDelta();
                this.nowMinMaxTime.max =
                absLocalTime + this.zeroOffsetTime.getMaxDelta();
                this.nowMinMaxTickCount.min =
                nowTickCount - this.zeroOffsetTickCount.getMinDelta();
                this.nowMinMaxTickCount.max =
                nowTickCount + this.zeroOffsetTickCount.getMaxDelta();
        } else {
                this.nowMinMaxTime.min = absLocalTime;
                this.nowMinMaxTime.max = absLocalTime;
                this.nowMinMaxTickCount.min = nowTickCount;
                this.nowMinMaxTickCount.max = nowTickCount;
        }

        // This path calls the timebase without a null check, so a Timeline built with a null
        // timebase must not pass true here.
        if (UpdateGlobally) {
            try {
                this.timebase.setNow(this, nowTickCount, false);
            } catch (NoSyncPointDataException e) {
                // no sync point data yet; only the local values are kept
            }
        }
    }

    @Override
    public double getNowTime(EnumTimeUnits units, boolean isOffsetFromZero,
                             MinMaxTime minMaxResult) {
        double result = this.nowMinMaxTime.nominal;
        if (minMaxResult == null) {
                if (isOffsetFromZero) {
                    result -= this.zeroOffsetTime.nominal;
                }
                // Stored values are in seconds, so SECONDS needs no scaling.
                if (units != EnumTimeUnits.SECONDS) {
                    result *= units.getDouble();
                }
        } else {
                double min = this.nowMinMaxTime.min;
                double max = this.nowMinMaxTime.max;
                if (isOffsetFromZero) {
                    result -= this.zeroOffsetTime.nominal;
                    min -= this.zeroOffsetTime.nominal;
                    max -= this.zeroOffsetTime.nominal;
                }
                if (units != EnumTimeUnits.SECONDS) {
                    result *= units.getDouble();
                    min *= units.getDouble();
                    max *= units.getDouble();
                }
                minMaxResult.min = min;
                minMaxResult.max = max;
                minMaxResult.nominal = result;

        }
        return result;
    }

    @Override
    public long getNowTickCount(EnumTickCountUnits units,
                                boolean isOffsetFromZero,
                                MinMaxTickCount minMaxResult) {
        long result = this.nowMinMaxTickCount.nominal;
        if (minMaxResult == null) {
                if (isOffsetFromZero) {
                    result -= this.zeroOffsetTickCount.nominal;
                }
                // The zero offset is subtracted in ticks first. Example: 500 ticks at 4
                // cycles/tick is 2000 cycles.
                if (units == EnumTickCountUnits.CLOCKCYCLES) {
                    result *= this.clockSettingsList.getCyclesPerTick();
                }
        } else {
                long min = this.nowMinMaxTickCount.min;
                long max = this.nowMinMaxTickCount.max;
                if (isOffsetFromZero) {
                    result -= this.zeroOffsetTickCount.nominal;
                    min -= this.zeroOffsetTickCount.nominal;
                    max -= this.zeroOffsetTickCount.nominal;
                }
                if (units == EnumTickCountUnits.CLOCKCYCLES) {
                    long cyclesPerTick = this.clockSettingsList.getCyclesPerTick();
                    result *= cyclesPerTick;
                    min *= cyclesPerTick;
                    max *= cyclesPerTick;
                }
                minMaxResult.min = min;
                minMaxResult.max = max;
                minMaxResult.nominal = result;
        }
        return result;
    }


    /**
     * Sets the current time (now). The next synchronization event will
     * over-write this value
     */
    @Override
    synchronized public void setNow(long localTickCount,
                                    EnumTickCountUnits localTickUnits,
                                    boolean isOffsetFromZero,
                                    boolean UpdateGlobally,
                                    MinMaxTickCount minMaxToApply) {

        long absLocalTickCount = localTickCount;
        if (isOffsetFromZero) {
            absLocalTickCount += this.zeroOffsetTickCount.nominal;
        }

        long minDelta = 0;
        long maxDelta = 0;
        if (minMaxToApply != null) {
            minDelta = minMaxToApply.getMinDelta();
            maxDelta = minMaxToApply.getMaxDelta();
        }


        // The absolute tick count is passed, so the stored time is absolute as well.
        double nowTime = getTime(absLocalTickCount, localTickUnits, false,
                                  EnumTimeUnits.SECONDS, null);
        this.nowMinMaxTime.nominal = nowTime;
        this.nowMinMaxTickCount.nominal = absLocalTickCount;
        ClockSettings clkSettings = this.clockSettingsList.find(absLocalTickCount);
        // This converts tick deltas into seconds. Example: a 10-tick delta at 1e6 ticks/s widens
        // the time range by 1e-5 s.
        double ticksPerSecond =  clkSettings.getTicksPerSecond();
        if (isOffsetFromZero) {
            // With a zero-relative input, each delta becomes the larger of the supplied delta and
            // the zero offset's delta.
            if (minDelta < this.zeroOffsetTickCount.getMinDelta()) {
                minDelta = this.zeroOffsetTickCount.getMinDelta();
            }
            if (maxDelta < this.zeroOffsetTickCount.getMaxDelta()) {
                maxDelta = this.zeroOffsetTickCount.getMaxDelta();
            }
        }
        this.nowMinMaxTime.min = nowTime - minDelta / ticksPerSecond;
        this.nowMinMaxTime.max = nowTime + maxDelta / ticksPerSecond;
        this.nowMinMaxTickCount.min  = absLocalTickCount - minDelta;
        this.nowMinMaxTickCount.max  = absLocalTickCount + maxDelta;

        if (UpdateGlobally) {
            try {
                this.timebase.setNow(this, absLocalTickCount, false);
            } catch (NoSyncPointDataException e) {
                // no sync point data yet; only the local values are kept
            }
        }
    }

    /**
     * Sets this timeline now using the supplied global time stamp
     */
    @Override
    public void setNowFromGlobalTickCount(long globalTimestampInTicks,
                                          boolean UpdateGlobally) {

        try {
            // One global tick can span several local ticks, so global g and g+1 bracket the local
            // value. The nominal value is their midpoint.
            this.nowMinMaxTickCount.min =
                    getLocalTickCount(globalTimestampInTicks, false);
            this.nowMinMaxTickCount.max =
                    getLocalTickCount(globalTimestampInTicks + 1, false);
            // min + ((max - min) >> 1) avoids overflowing min + max. The shift rounds down, so min
            // 100 and max 103 give 101.
            this.nowMinMaxTickCount.nominal = this.nowMinMaxTickCount.min +
                        ((this.nowMinMaxTickCount.max -
                          this.nowMinMaxTickCount.min) >> 1);
            // This fills all of nowMinMaxTime from the nominal tick count, in the SECONDS units
            // set by the constructor. Its min and max become nominal minus and plus one tick.
            getTime(this.nowMinMaxTickCount.nominal,
                    EnumTickCountUnits.TICKS, false,
                    this.nowMinMaxTime.units, this.nowMinMaxTime);


            if ( (UpdateGlobally) && (this.timebase != null) ) {
                this.timebase.setGlobalNow(globalTimestampInTicks);
            }
        } catch (NoSyncPointDataException e) {
            e.printStackTrace();
        }

    }

    @Override
    public long getZeroTickCount(EnumTickCountUnits units,
                                MinMaxTickCount minMaxResult) {

        long result = this.zeroOffsetTickCount.nominal;
        if (units == EnumTickCountUnits.CLOCKCYCLES) {
            result *= this.clockSettingsList.getCyclesPerTick();
        }
        if (minMaxResult != null) {
            minMaxResult.nominal = result;
            minMaxResult.min  = this.zeroOffsetTickCount.min;
            minMaxResult.max  = this.zeroOffsetTickCount.max;
            if (units == EnumTickCountUnits.CLOCKCYCLES) {
                minMaxResult.min  *= this.clockSettingsList.getCyclesPerTick();
                minMaxResult.max  *= this.clockSettingsList.getCyclesPerTick();
            }
        }
        return result;

    }


    @Override
    public double getZeroTime(EnumTimeUnits units,
                                MinMaxTime minMaxResult) {

        double result = this.zeroOffsetTime.nominal;
        if (units != EnumTimeUnits.SECONDS) {
            result *= units.getDouble();
        }
        if (minMaxResult != null) {
            minMaxResult.nominal = result;
            minMaxResult.min = this.zeroOffsetTime.min;
            minMaxResult.max = this.zeroOffsetTime.max;
            if (units != EnumTimeUnits.SECONDS) {
                minMaxResult.min *= units.getDouble();
                minMaxResult.max *= units.getDouble();
            }
        }
        return result;
    }

    @Override
    public  double getTime(long localTickCount,
                               EnumTickCountUnits tickCountUnits,
                               boolean isOffsetFromZeroReference,
                               EnumTimeUnits timeUnits,
                               MinMaxTime minMaxResult) {

        double result = 0;
        long absTickCount = localTickCount;
        // Integer division drops partial ticks, so 1003 cycles at 4 cycles/tick gives 250 ticks.
        // The zero offset is added afterwards, so it is always in ticks.
        if (tickCountUnits == EnumTickCountUnits.CLOCKCYCLES) {
            absTickCount /= this.clockSettingsList.getCyclesPerTick();
        }


        if (isOffsetFromZeroReference) {
            absTickCount += this.zeroOffsetTickCount.nominal;

        }
        // If no segment covers the tick count, the result is 0 and minMaxResult is left untouched.
        ClockSettings clkSettings = this.clockSettingsList.find(absTickCount);
        if (clkSettings != null) {
            long deltaTicks =
                    absTickCount - clkSettings.getStartOffsetInTicks();
            // Example: start offset 1000, tick 3000, 1e6 ticks/s and a first sync time of 2.0 s
            // give 2.002 s.
            result = clkSettings.getFirstSyncPointTimeInSeconds() +
                        (deltaTicks / clkSettings.getTicksPerSecond());
            if (isOffsetFromZeroReference) {
                result -= this.zeroOffsetTime.nominal;
            }
            result *= timeUnits.getDouble();
            if (minMaxResult != null) {
                // The uncertainty is one tick, expressed in the requested units.
                double delta = (1.0 / clkSettings.getTicksPerSecond()) *
                                timeUnits.getDouble();
                minMaxResult.nominal = result;
                minMaxResult.min  = result - delta;
                minMaxResult.max  = result + delta;

            }
        }

        return result;
    }


    @Override
    public long getTickCount(double localTime,
                                      EnumTimeUnits timeUnits,
                                      boolean isOffsetFromZeroReference,
                                      EnumTickCountUnits tickCountUnits,
                                      MinMaxTickCount minMaxResult) {

        long result = 0;
        double absTime = localTime / timeUnits.getDouble();
        if (isOffsetFromZeroReference) {
            absTime += this.zeroOffsetTime.nominal;
        }
        // If no segment covers the time, the result is 0. The segment's start offset is the
        // anchor, as in getTime.
        ClockSettings clkSettings =
                this.clockSettingsList.find(absTime);
        if (clkSettings != null) {
            double deltaTime = absTime -
                        clkSettings.getFirstSyncPointTimeInSeconds();

            result = clkSettings.getStartOffsetInTicks() +
                        (long) (deltaTime * clkSettings.getTicksPerSecond());

            if (isOffsetFromZeroReference) {
                result -= this.zeroOffsetTickCount.nominal;
            }
            // The offset is removed while still in ticks, and only then is the result scaled to
            // cycles.
            if (tickCountUnits == EnumTickCountUnits.CLOCKCYCLES) {
                result *= clkSettings.getCyclesPerTick();
            }

            if (minMaxResult != null) {
                minMaxResult.nominal = result;
                if (isOffsetFromZeroReference) {
                    minMaxResult.min  =
                            result - this.zeroOffsetTickCount.getMinDelta();
                    minMaxResult.max  =
                            result + this.zeroOffsetTickCount.getMaxDelta();
                } else {
                    minMaxResult.min  =  result;
                    minMaxResult.max  =  result;
                }
            }


        }

        return result;
    }


    public MinMaxTickCount getZeroOffset() {
        return this.zeroOffsetTickCount;
    }


    /**
     * This sets the local time stamp corresponding to the zero reference
     * time for this timeline.
     */
    @Override
    public void setZero(long localTimestampInTicks,
                         boolean UpdateGlobally) {

        // A locally set zero is exact, so min and max equal nominal.
        this.zeroOffsetTickCount.nominal = localTimestampInTicks;
        this.zeroOffsetTickCount.min = localTimestampInTicks;
        this.zeroOffsetTickCount.max = localTimestampInTicks;
        getTime(localTimestampInTicks, EnumTickCountUnits.TICKS, false,
                this.zeroOffsetTime.units, this.zeroOffsetTime);

        if ( (UpdateGlobally) && (this.timebase != null) ) {
            this.timebase.setGlobalZeroFromLocalTickCount(this,
                                                            localTimestampInTicks);
        }
    }


    /**
     * Sets this timeline zero reference time using the supplied global
     * time stamp
     */
    @Override
    public void setZeroFromGlobalTickCount(long globalTimestampInTicks,
                                          boolean UpdateGlobally) {

        try {
            // This uses the same bracketing as setNowFromGlobalTickCount. If the second lookup
            // throws, min has already been overwritten while max and nominal keep their earlier
            // values.
            this.zeroOffsetTickCount.min =
                    getLocalTickCount(globalTimestampInTicks, false);
            this.zeroOffsetTickCount.max =
                    getLocalTickCount(globalTimestampInTicks + 1, false);
            this.zeroOffsetTickCount.nominal = this.zeroOffsetTickCount.min +
                     ((this.zeroOffsetTickCount.max -
                     this.zeroOffsetTickCount.min) >> 1);
            // zeroOffsetTime is recomputed from the new nominal, so the time and tick zero offsets
            // describe the same instant.
            getTime(this.zeroOffsetTickCount.nominal,
                    EnumTickCountUnits.TICKS, false,
                    this.zeroOffsetTime.units, this.zeroOffsetTime);


            if ( (UpdateGlobally) && (this.timebase != null) ) {
                this.timebase.setGlobalZeroFromGlobalTickCount(
                        globalTimestampInTicks);
            }
        } catch (NoSyncPointDataException e) {
            e.printStackTrace();
        }

    }

    public double getTime(long localTimestamp, EnumTimeUnits units,
                                               boolean isOffsetFromZeroReference) {
        double result = 0.0;
        long tickCountDelta = 0;

        // The segment is looked up with the raw timestamp and must exist. Time is measured from
        // tick 0, or from the zero offset, and the segment start and first sync time are ignored.
        // Example: 2,000,000 ticks at 1e6 ticks/s with a units multiplier of 1 gives 2.0.
        ClockSettings clkCfg = getClockSettingsList().find(localTimestamp);
        if (isOffsetFromZeroReference) {
            tickCountDelta = this.zeroOffsetTickCount.nominal;
        }
        double scaleFactor = units.getLong()/
                              clkCfg.getTicksPerSecond();
        result = (localTimestamp - tickCountDelta) * scaleFactor;

        return result;
    }

    @Override
    public Timebase getMasterTimebase() {
        return this.masterTimebase;
    }


    public void setMasterTimebase(Timebase value) {
        this.masterTimebase = value;
        // This needs a non-null correlatedTimeline. The correlated timeline is re-pointed at the
        // master's global timeline, and that call clears the correlated timeline's sync points.
        // With no master, or when it already is that global timeline, it is left alone, so no
        // timeline is correlated with itself.
        if ((value != null) &&
                (this.correlatedTimeline != value.getGlobalTimeline())) {
            this.correlatedTimeline.
                    setTimebaseGlobalTimeline(this.masterTimebase.getGlobalTimeline());
        }
    }

    @Override
    public long getTimeDelta(long timeStamp1, long timeStamp2,
                               EnumClockFormat fromFormat,
                               EnumTimeUnits toUnits) {
        return timeStamp2 - timeStamp1;
    }

    @Override
    public void setTimebaseGlobalTimeline(Timeline value) {
        // Existing sync points correlate against the previous timeline, so they are dropped.
        this.syncPointEventList.clear();
        this.correlatedTimeline = value;
    }

    @Override
    public Timeline getCorrelatedTimeline() {
        return this.correlatedTimeline;
    }

    @Override
    public ClockTimeline getClockSettingsList() {
        return this.clockSettingsList;
    }

    /**
     * @throws NoSyncPointDataException thrown when no correlation point data is available
     */
    @Override
    public long getGlobalTickCount(long localTickCount) throws NoSyncPointDataException {
        long result = localTickCount;

        // A global timeline returns the input unchanged. A local one needs a correlated timeline.
        if (this.isGlobalTimeline == false) {
            // if we are not a global timeline, then a correlated timeline
            // must not be null
            if (this.correlatedTimeline == null) {
                throw new NoSyncPointDataException(
                        "Timeline.getGlobalTickCount: Timeline " + this.name +
                        " has correlatedTimeline == null.\n" +
                        "Please configure with a global timeline or set isGlobalTimeline to true.");
            }

            result = getGlobalTickCountRecursive(this,this.correlatedTimeline,
                                                 localTickCount, 0);

        }
        return result;
    }

    protected long getGlobalTickCountRecursive(Timeline localTimeline,
                                             Timeline globalTimeline,
                                             long localTimestampInTicks,
                                             int depth)
                                               throws NoSyncPointDataException {

        long globalTimestamp = 0;
        ClockSettings localClkCfg =
                localTimeline.clockSettingsList.find(localTimestampInTicks);

        SyncPointEvent syncPtEvent = localClkCfg.getFirstSyncPointEvent();
        if (syncPtEvent == null) {
            throw new NoSyncPointDataException("timeline.name=" +
                    localTimeline.name + ", timebaseName=" +
                    localTimeline.getTimebase().getName());
        }
        long globalSyncTstamp = syncPtEvent.getGlobalTickCount();
        // stream rt global timeline should only have one clock cfg for entire
        // buffer, so just use the first element
        ClockSettings globalClkCfg = globalTimeline.
                                      getClockSettingsList().get(0);
        double localOffsetInTicks =
                localTimestampInTicks - localClkCfg.getStartOffsetInTicks();
        // Local ticks since the segment start are turned into seconds (ticks * cyclesPerTick /
        // cyclesPerSecond), then into global ticks (* cyclesPerSecond / cyclesPerTick of the
        // global clock), then anchored at the sync point's global count. Example: 1000 local ticks
        // at 1 cycle/tick and 1e6 cycles/s gives 0.001 s; a global clock of 2e8 cycles/s at 2
        // cycles/tick gives 1e5 ticks, plus globalSyncTstamp. The cast truncates toward zero.
        globalTimestamp = (long) (localOffsetInTicks *
                          localClkCfg.getCyclesPerTick()/
                          localClkCfg.getCyclesPerSecond() *
                          (globalClkCfg.getCyclesPerSecond()/
                           globalClkCfg.getCyclesPerTick()) +
                           globalSyncTstamp);

        // The chain is followed only while the global side has a master timebase and is still
        // correlated, and each hop rescales into the next timeline's ticks. Depth starts at 0, so
        // at most MAXRECURSIONDEPTH + 1 levels are evaluated.
        if (globalTimeline.masterTimebase != null && globalTimeline.correlatedTimeline != null) {
            if (depth >= MAXRECURSIONDEPTH) {
                throw new IndexOutOfBoundsException("Max. recursion depth for multi-timebase timelines exceeded.");
            }
            globalTimestamp = getGlobalTickCountRecursive(globalTimeline,
                                                 globalTimeline.correlatedTimeline,
                                                 globalTimestamp, depth + 1);
        }

        return globalTimestamp;
    }


    /**
     * @throws NoSyncPointDataException thrown when no correlation point data is available
     */
    @Override
    public long getLocalTickCount(long globalTickCount,
                                  boolean applyZeroOffset)
            throws NoSyncPointDataException {
        // The zero offset is subtracted only after the conversion, so a true applyZeroOffset
        // yields ticks relative to this timeline's zero.
        long localTickCount =
                getLocalTickCountRecursive(this,this.correlatedTimeline,
                                           globalTickCount, 0);
        if (applyZeroOffset) {
            localTickCount -= this.zeroOffsetTickCount.nominal;
        }
        return localTickCount;
    }

    /**
     * @throws NoSyncPointDataException  thrown when no correlation point data is available
     */
    protected long getLocalTickCountRecursive(Timeline localTimeline,
                                             Timeline globalTimeline,
                                             long globalTickCount,
                                             int depth)
            throws NoSyncPointDataException {


        // A global timeline's ticks are already global, as getGlobalTickCount treats them. Deeper
        // in the chain, a global timeline is converted from the timeline it is correlated with.
        if (localTimeline.isGlobalTimeline() && depth == 0) {
            return globalTickCount;
        }

        long sessionGlobalTickCount = globalTickCount;
        Timeline sessionGlobalTimeline = globalTimeline;
        // The global tick count is first resolved down the chain, so that sessionGlobalTickCount
        // is in sessionGlobalTimeline's own tick space before it is converted here. The chain is
        // followed as in getGlobalTickCountRecursive. A non-global localTimeline needs a non-null
        // globalTimeline, because its clock list is read below.
        if (sessionGlobalTimeline != null) {
            if (sessionGlobalTimeline.masterTimebase != null && sessionGlobalTimeline.correlatedTimeline != null) {
                if (depth >= MAXRECURSIONDEPTH) {
                    throw new IndexOutOfBoundsException(
                            "Max. recursion depth for " +
                            "multi-timebase timelines exceeded.");
                }

                // if globalTimeline is not null and also has a correlated
                // timeline, then invoke self to that iterate one more level up
                sessionGlobalTickCount =
                        getLocalTickCountRecursive(sessionGlobalTimeline,
                                           sessionGlobalTimeline.correlatedTimeline,
                                           globalTickCount, depth + 1);

            }
        }

        ClockSettings localClkSettings = localTimeline.getClockSettingsList().
                                   getClockSettingsFromGlobalTimestamp(
                                           sessionGlobalTickCount);
        SyncPointEvent syncPtEvent = localClkSettings.getFirstSyncPointEvent();

        // A segment with no sync point has no anchor, so conversion is impossible and the caller
        // gets a checked exception naming the timeline and timebase.
        if (syncPtEvent == null) {
            throw new NoSyncPointDataException("timeline.name=" +
                    localTimeline.name + ", timebaseName=" +
                    localTimeline.getTimebase().getName());
        }

        long localSyncTimestamp = syncPtEvent.getLocalTickCount();
        double globalOffsetInTicks = sessionGlobalTickCount -
                syncPtEvent.getGlobalTickCount();
        // stream rt global timeline should only have one clock cfg for entire
        // buffer, so just use the first element
        ClockSettings globalClkSettings = sessionGlobalTimeline.
                getClockSettingsList().get(0);
        // This is the inverse of the global conversion. Global ticks past the sync point become
        // seconds, then local ticks, then are anchored at the local sync count. Example: 1e5
        // global ticks at 2 cycles/tick and 2e8 cycles/s is 0.001 s; at 1e6 local ticks/s that is
        // 1000 ticks plus localSyncTimestamp.
        long localTickCount = (long) (globalOffsetInTicks *
                globalClkSettings.getCyclesPerTick()/
                globalClkSettings.getCyclesPerSecond() *
                (localClkSettings.getCyclesPerSecond()/
                        localClkSettings.getCyclesPerTick()) +
                        localSyncTimestamp);
        return localTickCount;
    }


    public ClockSettings get(int timelineIndex) {
        if (timelineIndex > this.clockSettingsList.size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return this.clockSettingsList.get(timelineIndex);
    }


    /**
     * Returns the number of clock settings entries associated with this
     * timeline
     * @return  the number of clock settings entries associated with this
     * timeline
     */
    public int size() {
        return this.clockSettingsList.size();
    }

    @Override
    public void addSyncPointEvent(SyncPointEvent event,
                                  boolean recalculateNowAndZero) {
        SyncPointEvent lastEvent = null;
        if (this.syncPointEventList.size() > 0) {
            lastEvent  =
                this.syncPointEventList.get(syncPointEventList.size() - 1);
        }

        // Ordering uses SyncPointEvent.compareTo. A newer event replaces the list contents, so
        // afterwards the list holds just that event. It also becomes the last sync point of the
        // newest clock segment. An event that is not newer than the stored one is dropped.
        if ((lastEvent == null) || (event.compareTo(lastEvent) > 0)) {
            this.syncPointEventList.clear();
            this.syncPointEventList.add(event);
            ClockSettings clkSettings =
                    this.clockSettingsList.get(this.clockSettingsList.size() - 1);
            clkSettings.setLastSyncPointEvent(event);
        }
        // This needs a non-null correlatedTimeline. One holder is reused for both reads, and the
        // values from the first read are overwritten. Passing false keeps these recalculations
        // from being pushed back to the timebase.
        if (recalculateNowAndZero) {
            // make sure we have an updated global now and global zero offset.
            MinMaxTickCount minMaxTickCount = new MinMaxTickCount();
            long globalNowTickCount = this.correlatedTimeline.
                         getNowTickCount(EnumTickCountUnits.TICKS,
                                         false, minMaxTickCount);
            long globalZeroOffset = this.correlatedTimeline.
                         getZeroTickCount(EnumTickCountUnits.TICKS,
                                          minMaxTickCount);
            setNowFromGlobalTickCount(globalNowTickCount,false);
            setZeroFromGlobalTickCount(globalZeroOffset,false);
        }
    }


    /**
     * This method is useful for adding a synchronization event for a
     * timebase whose frequency may be different from the current
     * frequency available in the timeline clock setting list.
     * If the frequency differs, new clock settings are added to the
     * clock settings list at the event. It will also add the
     * SyncPointEvent to the syncPointList of this timeline.
     * @param event the associated SyncPointEvent
     * @param localTicksPerSecond the frequency of the local timebase
     * @param localCyclesPerTick the processor clock cycles per tick of the timebase
     */
    @Override
    public void addSyncPointEventWithClockInfo(SyncPointEvent event,
            double localTicksPerSecond,
            long localCyclesPerTick,
            boolean recalculateNowAndZero) {
        ClockSettings localClkSettings =
                getClockSettingsList().
                                   getClockSettingsFromGlobalTimestamp(
                                           event.getGlobalTickCount());
        // A new clock segment starts only when the rate or the cycles per tick differ exactly,
        // since these are double and long equality tests. A matching rate reuses the current
        // segment.
        if ( (localClkSettings.getTicksPerSecond() != localTicksPerSecond) ||
              (localClkSettings.getCyclesPerTick() != localCyclesPerTick)) {
            ClockSettings newLocalClkSettings =
                    new ClockSettings(this.getClockSettingsList(),
                                      EnumClockFormat.TICKS,
                                      localTicksPerSecond,
                                      localCyclesPerTick,
                                      this.isGlobalTimeline);
            // The segment is added before addSyncPointEvent, which attaches the event to whichever
            // segment is last in the list.
            this.getClockSettingsList().add(event, newLocalClkSettings);
        }
        addSyncPointEvent(event, recalculateNowAndZero);
    }


    /**
     * This method will internally convert the specified correlation point
     * time info into tick count data and will insert a synchronization
     * point event into the sync point list of this Timeline.
     * @param localTimeUnits the time units for localTime
     * @param localTime the correlation time of this relative timeline
     * @param globalTimeUnits  the time units for globalTime
     * @param globalTime the correlation time of the global timeline
     * @param isOffsetFromZero indicates if localTime and globalTime are
     *        offsets from the zero reference
     */
    @Override
    synchronized public void addSyncPointTime(EnumTimeUnits localTimeUnits,
            double localTime,
            EnumTimeUnits globalTimeUnits,
            double globalTime,
            boolean isOffsetFromZero,
            boolean recalculateNowAndZero) {

        // Both sides use isOffsetFromZero. The local time is offset by this timeline's zero, and
        // the global time by the correlated timeline's zero.
        long localTickCount =
                getTickCount(localTime, localTimeUnits, isOffsetFromZero,
                             EnumTickCountUnits.TICKS, null);
        long globalTickCount =
                this.correlatedTimeline.getTickCount(globalTime, globalTimeUnits,
                                             isOffsetFromZero,
                                             EnumTickCountUnits.TICKS, null);

        // The post-increment starts at 0 and gives each time-based sync point on this timeline its
        // own sequence number.
        SyncPointEvent event =
                new SyncPointEvent(this.seqNumForTimeBasedSyncPoints++,
                                   localTickCount, globalTickCount, null);
        addSyncPointEvent(event, recalculateNowAndZero);
    }

    /**
     * Finds the specified event, if it exists in the list of events for
     * this timeline and removes it from this timeline.
     * @param event  event to remove
     */
    public void remove(SyncPointEvent event) {
        this.syncPointEventList.remove(event);
    }

    public void clear() {
        this.clockSettingsList.clear();
    }

    /**
     * This is the cursor for next, getCurrent and remove. A value of -1 means before the first
     * segment.
     */
    private int currentIndex = -1;

    public void reset() {
        this.currentIndex = -1;
    }

    public ClockSettings getCurrent() {
        ClockSettings result = null;
        if ((this.currentIndex >= 0) &&
                (this.clockSettingsList.size() > this.currentIndex)) {
            result = this.clockSettingsList.get(this.currentIndex);
        }
        return result;
    }

    public boolean hasNext() {
        boolean result = false;
        if (this.currentIndex + 1 < this.clockSettingsList.size()) {
            result = true;
        }

        return result;
    }

    /**
     * Allows this class to be iterated over
     */
    @Override
    public Iterator<ClockSettings> iterator() {
        // This resets the cursor, but the returned iterator belongs to the clock list and never
        // moves currentIndex.
        this.reset();
        return this.clockSettingsList.iterator();
    }

    public ClockSettings next() {
        ClockSettings result = null;

        // Past the end this returns null instead of throwing.
        if (hasNext()) {
            this.currentIndex++;
            result = getCurrent();
        }
        return result;
    }

    public void remove() {
        if ((this.currentIndex < 0) ||
                (this.currentIndex >= this.clockSettingsList.size())) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The cursor steps back, so that next() returns the segment that moved into the removed
        // slot.
        this.clockSettingsList.remove(this.clockSettingsList.get(this.currentIndex));
        this.currentIndex--;
    }

    @Override
    public boolean isCorrelatedTimeAvailable(double time,
                                             EnumTimeUnits units,
                                             boolean isOffsetFromZeroRef,
                                             ITimeline timelineToConvertTo) {
        boolean result = false;
        // Only whether any sync point exists matters here; the arguments do not affect the result.
        if (this.syncPointEventList.size() > 0) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isCorrelatedTimeAvailable(long tickCount,
                                             EnumTickCountUnits units,
                                             boolean isOffsetFromZeroRef,
                                             ITimeline timelineToConvertTo) {
        boolean result = false;
        if (this.syncPointEventList.size() > 0) {
            result = true;
        }
        return result;
    }
}
