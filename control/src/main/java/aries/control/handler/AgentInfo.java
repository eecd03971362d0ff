/*
 * Answers agent-information requests, branching on the second-level key. Most keys go to
 * AgentFiles, for listing, reading and removing log and config files, or to the search helpers for
 * loaded classes, class files and modified files, each serialized to bytes. The handler itself
 * reports whether PendingConfig holds staged options, gives disk usage per file system, and checks
 * whether the last uploaded agent needs an upgrade compared with the running version.
 */
package aries.control.handler;

import aries.base.AgentVersion;
import aries.base.IRequestHandler;
import aries.base.Version;
import aries.base.log.Logger;
import aries.base.util.BaseConfigureUtils;
import aries.base.util.NeedToUpgradeForAgent;
import aries.control.config.PendingConfig;
import aries.control.handler.command.AgentFiles;
import aries.control.util.DiskUsage;
import aries.lang.BOOL;
import aries.lang.BYTE;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

public class AgentInfo implements IRequestHandler {
    private static final String REQUIRE_JAVA_BASE_JAR_UPGRADE_KEY = "requireJavaBaseJarUpgrade";
    private final DiskUsage diskUsage = new DiskUsage();
    private final AgentFiles agentFiles = new AgentFiles();
    /**
     * Fetched once when the handler is built, and used for every upgrade comparison.
     */
    private final Version baseModuleVersion = AgentVersion.getInstance();

    @Override
    public short getKey() {
        return 170;
    }

    /**
     * Any key not listed below throws NotAvailableCommandException.
     */
    @Override
    public byte[] process(CommandRequest commandRequest) throws NotAvailableCommandException {
        switch (commandRequest.level2Key) {
            case 21:
                return getPendingUpgradeInfo();
            case 22:
                return agentFiles.getLogsFiles();

            case 23:
                return agentFiles.getLogByFileName(commandRequest.body);

            case 34:
                return agentFiles.getPartialLogByFileName(commandRequest.body);

            case 24:
                return agentFiles.removeLogByFileName(commandRequest.body);

            case 25:
                return LoadedClassSearch.searchLoadedClassAsList(commandRequest).toBytes();

            case 26:
                return LoadedClassSearch.searchChildNodes(commandRequest).toBytes();

            case 27:
                return ClassFromDirectoryOrFileSearch.searchClassList(commandRequest).toBytes();

            case 28:
                return ModifiedFileSearch.searchAsList(commandRequest).toBytes();

            case 30:
                return isPendingAdvancedAgentOptions();

            case 31:
                return getDiskUsageByFileSystem();
            case 32:
                return agentFiles.getConfigFiles();

            case 33:
                return agentFiles.getConfigByFileName(commandRequest.body);

            default:
                throw new NotAvailableCommandException();
        }
    }

    private byte[] isPendingAdvancedAgentOptions() {
        return new BYTE(PendingConfig.existsPendingConfig()).toBytes();
    }

    /**
     * Returns an empty map when no upload is found, or when the upload is not newer than the
     * running implementation version. Otherwise it adds the version and an upgrade flag. When both
     * the upload's base version and the running specification version are known, the flag is true
     * only if the running one compares lower. If either is missing, two fallback checks decide the
     * flag. On an exception the flag is set to false, and a version already added stays in the
     * map.
     */
    private byte[] getPendingUpgradeInfo() {
        TMAP responseMap = new TMAP();
        String upgradeInfo;
        try {
            upgradeInfo = BaseConfigureUtils.findLastAgentUploadOrNull();
            if (upgradeInfo == null || upgradeInfo.isEmpty()) {
                return responseMap.toBytes();
            }
            if (NeedToUpgradeForAgent.fromImplementationVersion(baseModuleVersion, upgradeInfo)) {
                responseMap.put("version", TypeConverter.toSTRING(upgradeInfo));
                String baseVersion = BaseConfigureUtils.findLastAgentUploadBaseModule("jennifer-agent-java-", upgradeInfo);
                if (baseVersion != null && baseModuleVersion.getSpecificationVersion() != null) {
                    responseMap.put(REQUIRE_JAVA_BASE_JAR_UPGRADE_KEY, new BOOL(NeedToUpgradeForAgent.compare(baseModuleVersion.getSpecificationVersion(), baseVersion) < 0));
                } else if (NeedToUpgradeForAgent.fromImplementationVersion(baseModuleVersion, baseVersion)) {
                    responseMap.put(REQUIRE_JAVA_BASE_JAR_UPGRADE_KEY, new BOOL(true));
                } else {
                    responseMap.put(REQUIRE_JAVA_BASE_JAR_UPGRADE_KEY, new BOOL(NeedToUpgradeForAgent.upgradeForBaseModule(baseModuleVersion, upgradeInfo)));
                }
            }
        } catch (Exception e) {
            Logger.info("I001", e);
            responseMap.put(REQUIRE_JAVA_BASE_JAR_UPGRADE_KEY, new BOOL(false));
        }
        return responseMap.toBytes();
    }

    private byte[] getDiskUsageByFileSystem() {
        return diskUsage.getFileSystemsAfterInit().toBytes();
    }
}
