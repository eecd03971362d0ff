package aries.util;

import java.util.HashSet;
import java.util.Set;

/**
 * All checks run on the normalized path: backslashes turned into "/", a trailing "/" added, and
 * then lowercased.
 */
public class RestrictedPath {
	private static final Set<String> restrictedDir = new HashSet<String>();
	private static final Set<String> restrictedDirPrefix = new HashSet<String>();
	private static final Set<String> restrictedExcludeLogDirPrefix;
	private static final Set<String> logPrefix;

	static {
		// These entries match only a whole normalized path, so "c:/" is restricted but "c:/data/"
		// is not unless a prefix matches; only drive letters c to u are listed.
		restrictedDir.add("/");
		restrictedDir.add("c:/");
		restrictedDir.add("d:/");
		restrictedDir.add("e:/");
		restrictedDir.add("f:/");
		restrictedDir.add("g:/");
		restrictedDir.add("h:/");
		restrictedDir.add("i:/");
		restrictedDir.add("j:/");
		restrictedDir.add("k:/");
		restrictedDir.add("l:/");
		restrictedDir.add("m:/");
		restrictedDir.add("n:/");
		restrictedDir.add("o:/");
		restrictedDir.add("p:/");
		restrictedDir.add("q:/");
		restrictedDir.add("r:/");
		restrictedDir.add("s:/");
		restrictedDir.add("t:/");
		restrictedDir.add("u:/");

		restrictedDirPrefix.add("/proc/");

		restrictedDirPrefix.add("/media/");

		restrictedDirPrefix.add("/bin/");

		restrictedDirPrefix.add("/usr/");
		restrictedDirPrefix.add("/etc/");
		restrictedDirPrefix.add("/var/");
		restrictedDirPrefix.add("/tmp/");
		restrictedDirPrefix.add("/root/");
		restrictedDirPrefix.add("/home/root/");

		restrictedDirPrefix.add("/winnt/");
		// Prefixes without a trailing slash also match longer names, e.g. "/windowsold/" matches
		// "/windows".
		restrictedDirPrefix.add("/windows");

		restrictedDirPrefix.add("c:/winnt");
		restrictedDirPrefix.add("d:/winnt");

		restrictedDirPrefix.add("c:/windows");
		restrictedDirPrefix.add("d:/windows");

		// Logs may go under /usr/ and /var/. logPrefix is copied only after restrictedDirPrefix is
		// complete, so new prefixes must be added above this point.
		restrictedExcludeLogDirPrefix = new HashSet<>();
		restrictedExcludeLogDirPrefix.add("/usr/");
		restrictedExcludeLogDirPrefix.add("/var/");

		logPrefix = new HashSet<>(restrictedDirPrefix);
		logPrefix.removeAll(restrictedExcludeLogDirPrefix);

	}

	private RestrictedPath() {

	}

	public static boolean isRestrictedPath(String path) {
		// Lowercasing makes the match case-insensitive against the lowercase entries, e.g.
		// "C:\Windows\x" becomes "c:/windows/x/".
		String manipulatePathName = manipulatePathName(path).toLowerCase();
		if (restrictedDir.contains(manipulatePathName)) {
			return true;
		}
		return isRestrictedPrefixPath(manipulatePathName);
	}

	public static boolean isRestrictedLogPath(String path) {
		String manipulatePathName = manipulatePathName(path).toLowerCase();
		if (restrictedDir.contains(manipulatePathName)) {
			return true;
		}
		return isRestrictedPrefixPath(logPrefix, manipulatePathName);
	}

	/**
	 * The path is used as given, so callers must pass it already normalized and lowercased.
	 */
	public static boolean isRestrictedPrefixPath(String path) {
		return isRestrictedPrefixPath(restrictedDirPrefix, path);
	}

	private static boolean isRestrictedPrefixPath(Set<String> restrcitedSet, String path) {
		for (String prefix : restrcitedSet) {
			if (path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public static String manipulatePathName(String directoryName) {

		// Each run of backslashes becomes one "/", e.g. "a\\b" gives "a/b"; runs of forward
		// slashes are kept as they are.
		directoryName = directoryName.replaceAll("\\\\+", "/");

		// An empty path stays empty, so it matches no entry and no prefix.
		if (!directoryName.isEmpty() && !directoryName.endsWith("/")) {

			directoryName += "/";
		}

		return directoryName;
	}

}
