package aries.lang.profile;

import aries.base.config.Config;

/**
 * An entry of a transaction's profile. idx is its place in the profile and pidx that of its parent (-1 at the
 * root); profileType tells the data server which entry follows.
 */
public abstract class PiData {
    public final byte profileType;
    public int idx;
    public int pidx;

    private final long startNanoTimeOrZero = Config.collect_profile_start_nanotime ? System.nanoTime() : 0;

    protected PiData(byte profileType) {
        this.profileType = profileType;
    }

    public long getStartNanoTimeOrZero() {
        return startNanoTimeOrZero;
    }
}
