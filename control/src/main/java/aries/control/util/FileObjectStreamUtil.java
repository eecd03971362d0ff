/*
 * Saves and loads a single object with Java serialization to and from a named file, swallowing
 * every error.
 */
package aries.control.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileObjectStreamUtil implements Serializable {
    /**
     * Failures are silent, and a failed write may leave a partial file behind.
     */
    public static void writeObject(String cacheFileName, Object value) {
        try (FileOutputStream fos = new FileOutputStream(cacheFileName);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(value);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the default when the file is missing, unreadable, corrupt, or names a class that
     * cannot be loaded.
     */
    public static Object readObject(String cacheFileName, Object defaultValue) {
        if (!new File(cacheFileName).exists()) return defaultValue;
        try (FileInputStream fis = new FileInputStream(cacheFileName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return ois.readObject();
        } catch (Exception e) {
        }
        return defaultValue;
    }
}
