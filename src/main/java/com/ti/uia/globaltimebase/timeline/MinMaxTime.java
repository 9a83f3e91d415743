package com.ti.uia.globaltimebase.timeline;

import com.ti.uia.globaltimebase.EnumTimeUnits;

/**
 * A time with its most likely (nominal) value and the range around it.
 */
public class MinMaxTime {
    public double min;
    public double nominal;
    public double max;
    public EnumTimeUnits units = EnumTimeUnits.SECONDS;

    /**
     * @return how far min lies below nominal.
     */
    public double getMinDelta() {
        return nominal - min;
    }

    /**
     * @return how far max lies above nominal.
     */
    public double getMaxDelta() {
        return max - nominal;
    }
}
