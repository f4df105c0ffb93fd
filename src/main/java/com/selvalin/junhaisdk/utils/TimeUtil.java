package com.selvalin.junhaisdk.utils;

public class TimeUtil {

    /**
     * The current Unix time, in seconds.
     */
    public static long unixTime() {
        // Integer division drops the partial second, so 1700000000999 ms becomes 1700000000.
        return System.currentTimeMillis() / 1000;
    }
}
