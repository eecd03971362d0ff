package aries.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the agent (its own directories, uploads, logs, dumps).
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Creates the directory and its parents when missing; nothing for an empty name.
     */
    public static void ensureDirectoryExist(String path) {
        if (path != null && !path.isEmpty()) {
            new File(path).mkdirs();
        }
    }

    /**
     * Writes the bytes as the whole content of the file.
     */
    public static void save(String fileName, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * @return the last {@code megaBytes} MB of the file (all of a smaller one), null if it is not a file
     */
    public static byte[] readFromEndOfFileByLimitedMegaByte(File file, int megaBytes) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long start = Math.max(0, in.length() - megaBytes * 1024L * 1024L);
            byte[] data = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(data);
            return data;
        }
    }

    /**
     * Copies the file of that name from one directory to the other, over an existing one only with {@code overwrite}.
     */
    public static void copy(String fromDirectory, String toDirectory, String fileName, boolean overwrite) throws IOException {
        File target = new File(toDirectory, fileName);
        if (target.exists() && !overwrite) {
            return;
        }
        Files.copy(new File(fromDirectory, fileName).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String replaceWindowsSeparator(String path) {
        return path.replace('\\', '/');
    }

    public static boolean delete(String fileName) {
        return delete(new File(fileName));
    }

    public static boolean delete(File file) {
        return file.delete();
    }

    /**
     * Closes quietly; nothing for null.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
