package aries.lang.record;

/**
 * A record of the state at one moment.
 */
public interface ITimedRecord extends IRecord {
    long getTime();

    void setTime(long time);
}
