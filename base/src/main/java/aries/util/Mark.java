package aries.util;

/**
 * A point in time taken by {@link ElapsedTimeCalculator}.
 */
public interface Mark {

    /**
     * @return the milliseconds passed since the mark
     */
    long getDuration();
}
