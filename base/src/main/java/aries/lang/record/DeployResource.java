package aries.lang.record;

/**
 * A file of a deployment (DeployEvent of deployEventKey), its contents as text and, for a class file, its bytes.
 */
public class DeployResource {
    public final long deployEventKey;
    public final String resourceName;
    public final String contents;
    public final long lastModified;
    public final byte type;
    public final long size;
    public byte[] binaryResourceTypeOfClassOrNull;

    public DeployResource(long deployEventKey, String resourceName, String contents, long lastModified, byte type,
            long size) {
        this.deployEventKey = deployEventKey;
        this.resourceName = resourceName;
        this.contents = contents;
        this.lastModified = lastModified;
        this.type = type;
        this.size = size;
    }
}
