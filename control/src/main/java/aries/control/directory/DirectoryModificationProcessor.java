/*
 * Periodically scans the configured directories for size changes and reports each changed
 * directory as a deploy event, followed by its qualifying files as resources. run schedules a
 * repeating task on the DIRECTORY_MODIFICATION_PROCESSOR executor. Each pass checks activation,
 * rebuilds the valid and invalid directory lists, seeds the last known sizes once from a cache
 * file or a fresh traversal, walks the valid directories, and writes the sizes back to the cache
 * file. Scanning happens on the scheduler thread, while events and resources are sent from the
 * DIRECTORY_MODIFICATION_SENDER executor. Both lists are copy-on-write and are cleared and
 * refilled on every pass, so a reader may briefly see them empty.
 */
package aries.control.directory;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.ArrayUtils;
import aries.control.ControlModuleExecutors;
import aries.control.ControlModuleScheduler;
import aries.control.nio.AgentProtocol;
import aries.control.tracer.impl.deploy.CommonDeployTrace;
import aries.control.tracer.impl.deploy.DeployDataSender;
import aries.lang.record.DeployEvent;
import aries.lang.record.DeployResource;
import aries.nio.ThreadUtil;
import aries.util.FileUtil;
import aries.util.IdGen;
import aries.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DirectoryModificationProcessor implements Runnable {

    public static final DirectoryModificationProcessor INSTANCE = new DirectoryModificationProcessor();

    private final List<String> validDirectories;
    private final List<String> invalidDirectories;

    /**
     * Set after the first seeding of last sizes, and kept across executor restarts because the
     * same INSTANCE is reused.
     */
    private boolean initialized = false;

    private DirectoryModificationProcessor() {
        validDirectories = new CopyOnWriteArrayList<>();
        invalidDirectories = new CopyOnWriteArrayList<>();
    }

    public List<String> getValidDirectories() {
        return validDirectories;
    }

    public List<String> getInvalidDirectories() {
        return invalidDirectories;
    }

    /**
     * A directory is invalid if it is missing, is not a directory, is restricted, or exactly
     * matches an excluded directory; everything else is valid.
     */
    public void loadConfig() {
        String[] checkDirectories = ConfigCache.getValues("resource_modification_check_directory");
        validDirectories.clear();
        invalidDirectories.clear();

        for (String directoryName : checkDirectories) {
            File checkDirectory = new File(directoryName);
            if (!checkDirectory.exists() || !checkDirectory.isDirectory() || !isAllowedDirectory(directoryName) || isExcludeDirectory(checkDirectory)) {
                invalidDirectories.add(directoryName);
            } else {
                validDirectories.add(directoryName);
            }
        }
    }

    private boolean isAllowedDirectory(String directoryName) {
        return !DirectoryUtil.isRestrictedDirectory(directoryName);
    }

    /**
     * Both sides go through the same separator normalization, and only whole-path equality counts;
     * this check also runs on every directory visited during process.
     */
    private boolean isExcludeDirectory(File validDirectory) {
        String directoryName = DirectoryUtil.replaceWindowsSeparatorToUnixSeparator(validDirectory.getAbsolutePath());
        for (String excludeDirectory : ConfigCache.getValues("resource_modification_check_exclude_directory")) {
            if (DirectoryUtil.replaceWindowsSeparatorToUnixSeparator(excludeDirectory).equals(directoryName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isExistCacheFile(String cacheFileName) {
        File directoryToLastSizeCacheFile = new File(FileUtil.replaceWindowsSeparator(cacheFileName));
        return directoryToLastSizeCacheFile.exists();
    }

    /**
     * Memory is replaced only when the cache file yields entries, and entries for not-stored
     * directories are skipped, so those directories start with no remembered size.
     */
    private void loadDirectoryToLastSizeFromCacheFileToMemory(String cacheFileName) {
        Map<File, Long> cacheOfDirectoryToLastSize = DirectoryUtil.readDirectoryToLastSizeFromCacheFileOrEmpty(cacheFileName);
        if (!cacheOfDirectoryToLastSize.isEmpty()) {
            DirectoryUtil.getDirectoryToLastSize().clear();
            for (Map.Entry<File, Long> entry : cacheOfDirectoryToLastSize.entrySet()) {
                if (!isNotStoredValidDirectory(entry.getKey().getAbsolutePath())) {
                    DirectoryUtil.setDirectoryToLastSize(entry.getKey(), entry.getValue());
                }
            }
            Logger.info("I027", String.format("cache for directory modification is loaded (%s), stored=%d loaded=%d", cacheFileName, cacheOfDirectoryToLastSize.size(), DirectoryUtil.getDirectoryToLastSize().size()));
        }
    }

    private void updateDirectoryLastSize(List<String> directoryNames) {
        for (String directoryName : directoryNames) {
            // Not-stored directories never get a remembered size, which lets process report them
            // in full.
            if (isNotStoredValidDirectory(directoryName)) {
                continue;
            }
            DirectoryUtil.updateLastSize(directoryName, true);
        }
    }

    private boolean isNotStoredValidDirectory(String directoryName) {
        return ArrayUtils.containsByEquals(ConfigCache.getValues("not_stored_modification_check_directory"), directoryName);
    }

    @Override
    public void run() {
        Logger.info("I027", "Jennifer-DirectoryModificationProcessor start");

        // The interval is read once here; a later change takes effect only when
        // DirectoryModificationProcessorStartStopper restarts the executor and run is called
        // again.
        ControlModuleScheduler.scheduleRepeatedlyWithTimeBreak(0, ConfigCache.getLong("resource_modification_directory_check_interval"), ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR, () -> {
            if (!isActivated()) {
                return;
            }

            // The first pass always runs, while later passes also need the hot deploy flag.
            if (initialized && !isSupportedHotDeployTrace()) {
                return;
            }

            loadConfig();

            if (!initialized) {
                readInitialDataFromCacheFileOrTraversingDirectories(ConfigCache.getValue("resource_modification_check_directory_cache_file"));
                initialized = true;
            }

            // When the config cache is marked modified, the stored sizes of the valid directories
            // are refreshed before process compares against them.
            if (ConfigCache.isModified()) {
                Logger.info("Update directory last size caused modification of config cache.");
                updateDirectoryLastSize(validDirectories);
            }

            process();

            updateDirectoryToLastSizeCacheFile();
        });
    }

    private void updateDirectoryToLastSizeCacheFile() {
        DirectoryUtil.writeDirectoryToLastSizeToCacheFile(ConfigCache.getValue("resource_modification_check_directory_cache_file"));
    }

    private boolean isSupportedHotDeployTrace() {
        return ConfigCache.getBoolean("enable_resource_modification_directory_by_hotdeploy");
    }

    private boolean isActivated() {
        boolean activated = ConfigCache.getBoolean("enable_resource_modification_directory_unit_trace");
        // While disconnected, the method always returns false, and it logs only when the feature
        // is enabled.
        if (AgentProtocol.disConnected()) {
            if (activated) {
                Logger.debug("I027", "Do not collecting directory modification until connected to data server.", 60);
            }
            return false;
        }
        return activated;
    }

    private void readInitialDataFromCacheFileOrTraversingDirectories(String cacheFileName) {
        if (isExistCacheFile(cacheFileName)) {
            loadDirectoryToLastSizeFromCacheFileToMemory(cacheFileName);
        } else {
            updateDirectoryLastSize(validDirectories);
        }
    }

    /**
     * Returns whether any directory was reported and how many were reported in total; atomics
     * serve as mutable holders that the callback lambda can capture.
     */
    protected Pair<Boolean, Long> process() {
        AtomicLong totalVisitCount = new AtomicLong(0);
        AtomicBoolean visitDirectoryAtLeastOneTime = new AtomicBoolean(false);
        for (String validDirectoryName : validDirectories) {
            File validDirectory = new File(validDirectoryName);
            // A not-stored directory with no remembered size is passed with the send-all flag set.
            boolean sendAll = isNotStoredValidDirectory(validDirectoryName);
            AtomicInteger visitCount = new AtomicInteger(0);
            DirectoryUtil.visitModifiedDirectoriesIncludeSelfRecursively(
                    validDirectory,
                    (directory, sizeIncludeAllInsideFileAndDirectory) -> {
                        // visitCount grows by one per call and a pause happens when the old count
                        // is a multiple of 10, so visits 1, 11, 21 and so on sleep 100 ms.
                        sleepDuringUnitMilliSecondsPerCount10(visitCount, 100);
                        if (isExcludeDirectory(directory)) {
                            return false;
                        }
                        makeEventAndResourceWithSending(directory, visitCount, sizeIncludeAllInsideFileAndDirectory);
                        totalVisitCount.incrementAndGet();
                        visitDirectoryAtLeastOneTime.set(true);
                        return true;
                    }, sendAll && DirectoryUtil.DIRECTORY_TO_LAST_SIZE.get(validDirectory) == null);
        }
        return Pair.create(visitDirectoryAtLeastOneTime.get(), totalVisitCount.get());
    }

    private void makeEventAndResourceWithSending(File modifiedDirectory, AtomicInteger visitCount, long sizeIncludeAllInsideFileAndDirectory) {
        DeployEvent modificationEvent = makeModificationEvent(modifiedDirectory, sizeIncludeAllInsideFileAndDirectory);

        // The event and its resources are sent in one task, so the event always goes first;
        // visitCount is shared with the scanning thread, hence an atomic.
        ControlModuleExecutors.DIRECTORY_MODIFICATION_SENDER.submit(() -> {
            DeployDataSender.getInstance().sendEvent(modificationEvent);
            makeModificationResourceWithSending(modificationEvent.key, modifiedDirectory, visitCount);
        });
    }

    private DeployEvent makeModificationEvent(File validDirectory, long sizeIncludeAllInsideFileAndDirectory) {
        long now = System.currentTimeMillis();
        // Start and end times are both set to the same instant.
        return new DeployEvent(IdGen.nextLong(), now, now, validDirectory.getAbsolutePath(), sizeIncludeAllInsideFileAndDirectory, validDirectory.lastModified(), (byte) 2);
    }

    private void makeModificationResourceWithSending(long modificationEventKey, File validDirectory, AtomicInteger visitCount) {
        long startTime = System.currentTimeMillis();
        File[] resources = validDirectory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and then no
        // resources are sent.
        if (resources == null) {
            return;
        }
        for (File resource : resources) {
            if (FileOrDirectoryFilterByAllowedExtensionConfiguration.INSTANCE.accept(resource)) {
                makeModificationResourceContentsWithSending(modificationEventKey, resource);
            }
            // Throttling continues on the shared count, pausing 200 ms for type 1 resources and
            // 100 ms for others on every tenth call.
            if (CommonDeployTrace.getResourceType(resource.getAbsolutePath()) == 1) {
                sleepDuringUnitMilliSecondsPerCount10(visitCount, 200);
            } else {
                sleepDuringUnitMilliSecondsPerCount10(visitCount, 100);
            }
        }
        Logger.info("I027", "finish collecting directory modification(" + validDirectory.getAbsolutePath() + ") " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void sleepDuringUnitMilliSecondsPerCount10(AtomicInteger visitCount, long sleepTimeMillis) {
        if (visitCount.getAndIncrement() % 10 == 0) {
            ThreadUtil.sleep(sleepTimeMillis);
        }
    }

    private void makeModificationResourceContentsWithSending(long modificationEventKey, File resourceFile) {
        byte resourceType = CommonDeployTrace.getResourceType(resourceFile.getAbsolutePath());
        byte[] resourceBytes = CommonDeployTrace.getNullableFileBytes(resourceFile.getAbsolutePath(), resourceType);
        String contents = CommonDeployTrace.getContentsOrNull(resourceType, resourceBytes);
        // Resources whose contents come back null are skipped entirely.
        if (contents != null) {
            sendResource(contents, modificationEventKey, resourceFile, resourceType, resourceBytes);
        }
    }

    private void sendResource(String contents, long modificationEventKey, File resourceFile, byte resourceType, byte[] resourceBytes) {
        long resourceFileOrDirectorySize = resourceFile.length();
        // For type 6 the size is the recursive total from DirectoryUtil rather than File.length.
        if (resourceType == 6) {
            resourceFileOrDirectorySize = DirectoryUtil.getSize(resourceFile);
        }
        DeployResource resource = new DeployResource(modificationEventKey, resourceFile.getAbsolutePath(), contents, resourceFile.lastModified(), resourceType, resourceFileOrDirectorySize);
        if (resourceType == 1) {
            // Type 1 resources also carry their raw bytes.
            resource.binaryResourceTypeOfClassOrNull = resourceBytes;
        }
        DeployDataSender.getInstance().sendResource(resource);
    }
}
