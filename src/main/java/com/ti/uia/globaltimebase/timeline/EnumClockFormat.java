package com.ti.uia.globaltimebase.timeline;

/**
 * What a timeline's clock counts: device ticks, or Java system time in milliseconds.
 */
public enum EnumClockFormat {
    TICKS,
    JAVASYSTEMTIME
}
