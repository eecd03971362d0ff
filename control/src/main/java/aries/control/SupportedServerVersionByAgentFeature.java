/*
 * Keeps a table from short feature codes to the lowest version string supporting each feature,
 * filled once in the static block, and checks a given version against that minimum with
 * VersionComparator.
 */
package aries.control;

import aries.util.Assertion;
import aries.version.VersionComparator;

import java.util.HashMap;
import java.util.Map;

public class SupportedServerVersionByAgentFeature {
	protected static final Map<Short, String> MIN_VERSION_MAP = new HashMap<Short, String>();
	
	static {
		put((short) 1, "5.0.0");
		put((short) 2, "5.5.2.1");
		put((short) 3, "5.5.2.3");
		put((short) 4, "5.5.2.3");
		put((short) 5, "5.6.0.9");
		put((short) 6, "5.6.0.20");
	}

	private static void put(short code, String serverVersion) {
		// A duplicate code fails this assertion while the class initializes.
		Assertion.check(MIN_VERSION_MAP.containsKey(code) == false);
		MIN_VERSION_MAP.put(code, serverVersion);
	}
	
	public static boolean supporting(String agentVersion, short serverFeatureCode) {
		String min = minimumSupportedVersion(serverFeatureCode);
		return higherOrEquals(agentVersion, min);
	}
	
	public static String minimumSupportedVersion(short agentFeatureCode) {
		return MIN_VERSION_MAP.get(agentFeatureCode);
	}
	
	public static boolean higherOrEquals(String v1, String v2) {
		return VersionComparator.compare(v1, v2) >= 0;
	}
	
}
