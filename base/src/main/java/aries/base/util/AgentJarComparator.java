package aries.base.util;

import java.util.Comparator;

/**
 * Orders agent jar names (or paths) by the version after their last '-', oldest first:
 * jennifer.impl-5.6.4.2.jar &lt; jennifer.impl-5.6.10.0.jar.
 */
public class AgentJarComparator implements Comparator<String> {

    @Override
    public int compare(String name1, String name2) {
        return NeedToUpgradeForAgent.compare(version(name1), version(name2));
    }

    private static String version(String name) {
        String version = name.substring(name.lastIndexOf('-') + 1);
        return version.endsWith(".jar") ? version.substring(0, version.length() - 4) : version;
    }
}
