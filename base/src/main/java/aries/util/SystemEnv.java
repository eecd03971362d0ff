package aries.util;

import aries.base.JavaVersion;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;

import java.security.AccessControlException;
import java.util.Map;

public class SystemEnv {
	private SystemEnv() {
	}

	/**
	 * returns the environmental variable value, or an empty string if the name is empty
	 * or the lookup fails (e.g. with an AccessControlException).
	 *
	 * @param name the variable name
	 * @return the environmental variable value
	 */
	public static String getEnv(String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}

		try {
			// System.getenv returns null for an unset variable, so callers can get null here as
			// well as "".
			return System.getenv(name);
		} catch (IllegalArgumentException illegalArgumentException) {
			Logger.debug("I001", illegalArgumentException);
		} catch (AccessControlException accessControlException) {
			Logger.trace("I001", accessControlException);
		}

		return "";
	}

	/**
	 * returns setting value from environmental variable or system property value.
	 *
	 * @param name the variable name
	 * @return setting value
	 */
	public static String getSetting(String name) {
		// A non-empty system property wins; otherwise the environment variable of the same name is
		// read.
		final String value = SystemProperty.getProperty(name);

		if (value == null || value.isEmpty()) {
			return getEnv(name);
		}

		return value;
	}


	/**
	 * Copies system property values to internal agent system setting constants.
	 */
	public static void setSystemEnvironment() {
		SystemProperty.setSystemProperties(false);
	}

	/**
	 * Fill the agent environment with system environment variables that
	 * start with "aries_" (case-insensitive).
	 *
	 * @param logging whether to log the applied settings
	 */
	public static void setSystemEnvironment(boolean logging) {
		Map<String, String> env = System.getenv();
		if (logging) {
			Logger.info("I001", "Agent settings set in system environment");
		}

		// The prefix match ignores case. The six-character prefix is cut and the rest lowercased,
		// e.g. ARIES_Foo_Bar becomes foo_bar.
		env.keySet().stream()
				.filter(key -> key.toLowerCase().startsWith("aries_"))
				.forEach(key -> {
					String entryLowerCase = key.toLowerCase();
					String modifiedKey = entryLowerCase.substring(6);
					String value = env.get(key);
					// This key also goes to JavaVersion before the general config is set.
					if (modifiedKey.equals("jboss_modules_system_pkgs")) {
						JavaVersion.setJbossModulesSystemPkgs(value);
					}
					ConfigCache.setConfigProperties(modifiedKey, value, logging);
				});

	}
}
