/*
 * Immutable pair of size and modification time, serializable so it can be kept in the persisted
 * deploy cache map.
 */
package aries.control.tracer.impl.deploy;

import java.io.Serializable;

public class DeployFile implements Serializable {

    public final long size;
    public final long lastModified;

    public DeployFile(long size, long lastModified) {
        this.size = size;
        this.lastModified = lastModified;
    }
}
