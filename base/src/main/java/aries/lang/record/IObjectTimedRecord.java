package aries.lang.record;

/**
 * A timed record about one monitored object (OTypeDef).
 */
public interface IObjectTimedRecord extends ITimedRecord {
    byte getOType();
}
