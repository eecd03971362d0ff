package aries.util;

/**
 * Time arithmetic on epoch milliseconds.
 */
public class DateUtil {
    private static final long MINUTE = 60 * 1000L;

    private DateUtil() {
    }

    /**
     * @return the start of the minute the time falls in
     */
    public static long getMinuteStart(long time) {
        return time - Math.floorMod(time, MINUTE);
    }
}
