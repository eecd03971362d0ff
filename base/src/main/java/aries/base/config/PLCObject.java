package aries.base.config;

import aries.util.StarPatternMatch;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A PLC (priority limit control) group of high_priority_url_for_plc_group / low_priority_url_for_plc_group:
 * "[max count] [number of patterns] [pattern]...". It counts the active services whose name matches.
 */
public class PLCObject {
    private final int maxCount;
    private final StarPatternMatch[] patterns;
    private final AtomicInteger currentMatchCount = new AtomicInteger();

    public PLCObject(int maxCount, StarPatternMatch[] patterns) {
        this.maxCount = maxCount;
        this.patterns = patterns;
    }

    public boolean match(String serviceName) {
        for (StarPatternMatch pattern : patterns) {
            if (pattern.match(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Count one more active service of the group; {@link #release()} counts it out again.
     *
     * @return false if the group then holds more than its max count
     */
    public boolean validateLimit() {
        return currentMatchCount.incrementAndGet() <= maxCount;
    }

    public void release() {
        currentMatchCount.decrementAndGet();
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getCurrentMatchCount() {
        return currentMatchCount.get();
    }
}
