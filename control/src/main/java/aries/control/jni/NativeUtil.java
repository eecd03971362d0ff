/*
 * Finds a native library in the agent's "libs" directory by name prefix and platform extension,
 * returning its absolute path or null. The extension is fixed at class load: ".dll" when the OS
 * name contains "win", otherwise ".sl" when the architecture contains "RISC", else ".so".
 */
package aries.control.jni;

import aries.base.util.BaseConfigureUtils;
import aries.util.SystemProperty;

import java.io.File;

public class NativeUtil {
	private static final boolean HP_SL = SystemProperty.OS_ARCH.contains("RISC");
	private static final boolean WINDOW = SystemProperty.OS_NAME.toLowerCase().contains("win");
	private static final String EXTENSION = getExtension();

	private NativeUtil() {
	}

	private static String getExtension() {
		if (WINDOW) {
			return ".dll";
		}
		return (HP_SL ? ".sl" : ".so");
	}

	public static String findLibrary(String startsWith) {
		File file = new File(BaseConfigureUtils.getAgentLibraryPath("libs"));
		// Returns null both when the directory is missing and when nothing matches.
		if (file.exists() == false) {
			return null;
		}
		File old = oldOrNull(startsWith, file);
		if (old == null) {
			return null;
		}
		return old.getAbsolutePath();
	}

	private static File oldOrNull(String startsWith, File file) {
		final File[] subFiles = file.listFiles();
		// listFiles returns null when the path is not a readable directory.
		if (subFiles == null) {
			return null;
		}
		File old = null;
		for (File subFile : subFiles) {
			// Only the name is lowercased, so a prefix with upper-case letters never matches.
			String name = subFile.getName().toLowerCase();
			if (subFile.isDirectory()) {
				continue;
			}
			if (name.startsWith(startsWith) == false) {
				continue;
			}
			if (name.endsWith(EXTENSION) == false) {
				continue;
			}
			if (old == null) {
				old = subFile;
				continue;
			}
			// Keeps the name that sorts last ignoring case, e.g. "sys-1.1.so" wins over
			// "sys-1.0.so".
			if (old.getName().compareToIgnoreCase(subFile.getName()) < 0) {
				old = subFile;
			}
		}
		return old;
	}
}
