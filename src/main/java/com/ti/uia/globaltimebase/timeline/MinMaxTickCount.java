package com.ti.uia.globaltimebase.timeline;

import com.ti.uia.globaltimebase.EnumTickCountUnits;

/**
 * A tick count with its most likely (nominal) value and the range around it.
 */
public class MinMaxTickCount {
    public long min;
    public long nominal;
    public long max;
    public EnumTickCountUnits units = EnumTickCountUnits.TICKS;

    /**
     * @return how far min lies below nominal.
     */
    public long getMinDelta() {
        return nominal - min;
    }

    /**
     * @return how far max lies above nominal.
     */
    public long getMaxDelta() {
        return max - nominal;
    }
}
