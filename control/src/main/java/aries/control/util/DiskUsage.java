/*
 * Lazily obtains the default file stores once, when "trace_file_system" is enabled, and reports
 * each store's total, unallocated and usable bytes in a map, together with the Java version. If no
 * stores were obtained, the loop throws and the caller gets an empty map instead.
 */
package aries.control.util;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.lang.LONGS;
import aries.lang.LONG_STRING;
import aries.lang.TMAP;
import aries.util.SystemProperty;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiskUsage {
	/**
	 * Set in finally, so a failed attempt is not retried and the stores stay unset.
	 */
	private final AtomicBoolean initialize = new AtomicBoolean(false);
	private Iterable<FileStore> fileStores;

	private void init() {
		if (!ConfigCache.getBoolean("trace_file_system")) return;
		if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V6)) return;
		if (initialize.get()) return;
		try {
			this.fileStores = FileSystems.getDefault().getFileStores();
			Logger.info("I001", "java.nio.file.FileSystems initialize.");
		} catch (Exception e) {
			if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
				String message = e.getMessage();
				Logger.info("I001", message);
				// On Java newer than 9, a message starting with "Unable to" gets a hint about the
				// --add-opens option.
				if (message.startsWith("Unable to")) {
					Logger.info("I001", "To use this feature, use the --add-opens Java option.");
					Logger.info("I001", "  ex) --add-opens=java.base/sun.nio.fs=ALL-UNNAMED");
				}
			} else {
				Logger.info("I001", e);
			}
		} finally {
			initialize.set(true);
		}
	}

	public TMAP getFileSystemsAfterInit() {
		init();
		return getFileSystems();
	}

	private TMAP getFileSystems() {
		try {
			return getFileStore();
		} catch (Exception e) {
			Logger.info("I001", e);
			return new TMAP();
		}
	}

	private TMAP getFileStore() {
		TMAP tmap = new TMAP();
		tmap.put("java.version", new LONG_STRING(SystemProperty.JAVA_VERSION));
		for (FileStore fileStore : this.fileStores) {
			LONGS spaces = getUsage(fileStore);
			// A store whose usage read failed keeps zeros and is left out, as is any store
			// reporting a total of 0.
			if (spaces.length() > 0 && spaces.get(0) > 0) {
				String fileStoreToString = fileStore.toString();
				// With "ignore_loop_file_system" on, any store whose description contains
				// "/dev/loop" is skipped.
				if (ConfigCache.getBoolean("ignore_loop_file_system") && fileStoreToString.contains("/dev/loop")) continue;
				tmap.put(fileStoreToString, spaces);
			}
		}
		return tmap;
	}

	private LONGS getUsage(FileStore fileStore) {
		// Index 0 holds the total space, 1 the unallocated space and 2 the usable space, all in
		// bytes.
		LONGS data = new LONGS(3);
		try {
			data.set(0, fileStore.getTotalSpace());
			data.set(1, fileStore.getUnallocatedSpace());
			data.set(2, fileStore.getUsableSpace());
		} catch (IOException e) {
		}
		return data;
	}
}
