package aries.base.util;

import aries.base.Version;
import aries.version.VersionComparator;

public class NeedToUpgradeForAgent {
    private NeedToUpgradeForAgent() {
    }

    /**
     * @param currentVersion 当前版本, {@link Version#getImplementationVersion()}
     * @param upgradeVersion 升级版本, 比如 {@link Version#getSpecificationVersion()}
     * @return 若需要升级返回true, 否则false
     */
    public static boolean upgradeForBaseModule(String currentVersion, String upgradeVersion) {
        if (upgradeVersion.equals(currentVersion) || upgradeVersion.startsWith(currentVersion + "."))
            return false;
        return compare(currentVersion, upgradeVersion) < 0;
    }

    /**
     * @param version 当前版本
     * @return 若需要升级返回true, 否则false
     */
    public static boolean upgradeForBaseModule(Version version, String upgradeVersion) {
        return upgradeForBaseModule(version.getImplementationVersion(), upgradeVersion);
    }

    /**
     * @param version 当前版本
     * @return 若需要升级返回true, 否则false
     */
    public static boolean upgradeForBaseModule(Version version, Version upgradeVersion) {
        return upgradeForBaseModule(version.getImplementationVersion(), upgradeVersion.getSpecificationVersion());
    }

    /**
     * @param value 版本
     * @return 若需要升级返回true, 否则 false
     */
    public static boolean fromImplementationVersion(Version version, String value) {
        if (value == null)
            return false;
        return compare(version.getImplementationVersion(), value) < 0;
    }

    /**
     * @param value 版本值
     * @return 若当前规范版本不低于value返回true, 否则 false
     * @see Version#getSpecificationVersion()
     */
    public static boolean fromSpecificationVersion(Version version, String value) {
        if (value == null)
            return false;
        return compare(version.getSpecificationVersion(), value) > -1;
    }

    /**
     * @param v1 version-1
     * @param v2 version-2
     * @return 比较结果
     * @see VersionComparator#compare(String, String)
     */
    public static int compare(String v1, String v2) {
        return VersionComparator.compare(v1, v2);
    }
}
