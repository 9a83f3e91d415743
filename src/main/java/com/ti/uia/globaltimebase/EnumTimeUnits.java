package com.ti.uia.globaltimebase;

/**
 * Units of a time value; each unit knows how many of it make one second.
 */
public enum EnumTimeUnits {
    SECONDS(1L),
    MILLISECONDS(1000L),
    MICROSECONDS(1000000L),
    NANOSECONDS(1000000000L),
    PICOSECONDS(1000000000000L);

    private final long unitsPerSecond;

    EnumTimeUnits(long unitsPerSecond) {
        this.unitsPerSecond = unitsPerSecond;
    }

    /**
     * @return the number of these units in one second.
     */
    public long getLong() {
        return unitsPerSecond;
    }

    /**
     * @return the number of these units in one second, as a double.
     */
    public double getDouble() {
        return unitsPerSecond;
    }
}
