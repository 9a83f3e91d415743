package com.ti.uia.globaltimebase;

/**
 * Units of a tick count: timeline ticks, or processor clock cycles.
 */
public enum EnumTickCountUnits {
    TICKS,
    CLOCKCYCLES
}
