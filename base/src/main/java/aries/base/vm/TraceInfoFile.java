package aries.base.vm;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An opened file stream.
 */
public class TraceInfoFile extends TraceInfo<TraceInfoFile> {
    public final boolean isRead;
    private final String name;
    private final String usingApplicationName;

    public TraceInfoFile(Object file, String name, String usingApplicationName, long key) {
        super(file, key);
        this.isRead = file instanceof InputStream;
        this.name = name;
        this.usingApplicationName = usingApplicationName;
    }

    public Object getFile() {
        return inner.get();
    }

    public String getName() {
        return name;
    }

    public String getUsingApplicationName() {
        return usingApplicationName;
    }

    /**
     * @return false once the stream is gone or closed
     */
    @Override
    public boolean isAlive() {
        Object file = inner.get();
        try {
            if (file instanceof FileInputStream) {
                return valid(((FileInputStream) file).getFD());
            } else if (file instanceof FileOutputStream) {
                return valid(((FileOutputStream) file).getFD());
            } else if (file instanceof RandomAccessFile) {
                return valid(((RandomAccessFile) file).getFD());
            }
        } catch (IOException e) {
            return false;
        }
        return file != null;
    }

    private static boolean valid(FileDescriptor fd) {
        return fd != null && fd.valid();
    }
}
