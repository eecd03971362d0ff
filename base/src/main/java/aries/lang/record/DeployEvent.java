package aries.lang.record;

/**
 * A deployment seen by the agent (sent as raw data 9, its resources as DeployResource with the same key).
 * deployEventType: 1 application deployed by the server, 2 watched directory modified, 3 module of a WebSphere
 * application.
 */
public class DeployEvent {
    public final long key;
    public final long startTime;
    public long endTime;
    public String fileName;
    public long fileSize;
    public long fileLastModified;
    public byte deployEventType;

    public DeployEvent(long key, long startTime) {
        this(key, startTime, 0, null, 0, 0, (byte) 1);
    }

    public DeployEvent(long key, long startTime, long endTime, String fileName, long fileSize, long fileLastModified,
            byte deployEventType) {
        this.key = key;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileLastModified = fileLastModified;
        this.deployEventType = deployEventType;
    }
}
