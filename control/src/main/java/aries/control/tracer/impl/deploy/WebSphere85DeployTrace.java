/*
 * Records the deployed-application object returned by an intercepted WebSphere call, and later
 * reads that object's binaries location through reflection. It then reports the extracted
 * application directory and its contents as deploy events and resources. prepare must return true
 * before deploy is useful, because deploy depends on the field that prepare sets. Events and
 * resources for the top-level directory are sent first. Each ".war" subdirectory then gets its own
 * event, and its files are sent recursively. Both passes pause 100 ms on every tenth item.
 */
package aries.control.tracer.impl.deploy;

import aries.base.log.Logger;
import aries.control.directory.DirectoryUtil;
import aries.control.directory.DummyDirectoryVisitor;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;
import aries.nio.ThreadUtil;
import aries.util.IdGen;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class WebSphere85DeployTrace implements DeployTrace {
	/**
	 * Set only when prepare accepts the call; if it is still null, the reflective lookup throws
	 * inside the try, so deploy returns false.
	 */
	private Object deployedApplicationImpl;
	
	@Override
	public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
		Object[] values = deployEventWithParameterAndReturn.parameter.getValues();
        Object returnValue = deployEventWithParameterAndReturn.getReturnValue();

        // The return value's class name must match exactly, so a subclass of the WebSphere class
        // is rejected, as is any call whose four arguments are not (String, String, Boolean,
        // Boolean).
        if (!(values != null && values.length == 4 && values[0] instanceof String
                && values[1] instanceof String && values[2] instanceof Boolean && values[3] instanceof Boolean
                && returnValue != null && returnValue.getClass().getName().equals("com.ibm.ws.runtime.component.DeployedApplicationImpl"))) {
            return false;
        }
        deployedApplicationImpl = returnValue;
        return true;
	}

	@Override
	public boolean deploy(DeployEvent deployEvent, FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor, ConditionOfDeployTrace... conditionOfDeployTraces) {
        String deployFileAbsolutePath = getNullableDeployFileAbsolutePath(); // this path contains parent directories
        if (deployFileAbsolutePath != null) {
            File extractedDirectory = new File(deployFileAbsolutePath);
            // Once the conditions pass, deploy returns true even if process then finds no
            // directory and sends nothing.
            if (MergedConditionOfDeployTrace.isSatisfying(extractedDirectory, conditionOfDeployTraces)) {
                process(deployEvent, extractedDirectory);
                return true;
            }
        }
        return false;
    }

    private String getNullableDeployFileAbsolutePath() {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, and
            // throws NoSuchMethodException when the method is absent, so that case is logged by
            // the catch below.
            Method getAbsolutePathMethod = deployedApplicationImpl.getClass().getDeclaredMethod("getBinariesURL");
            if (getAbsolutePathMethod != null) {
                getAbsolutePathMethod.setAccessible(true);
                return (String)getAbsolutePathMethod.invoke(deployedApplicationImpl);
            }
            Logger.debug("D010", "there is no method to get deploy module path.");
        } catch (Exception e) {
            Logger.debug("D010", e);
        }
        return null;
    }

    private void process(DeployEvent deployEvent, File deployFile) {
        if (deployFile == null || !deployFile.exists() || !deployFile.isDirectory()) {
            return;
        }
        // The top-level event, filled from the directory, goes out before any per-war events, and
        // its resources are sent with it.
        sendEarDeployEventAndResource(deployEvent, deployFile);
        sendSubDeployEventAndResource(deployFile);
    }

    private void sendSubDeployEventAndResource(File deployFile) {
        // One counter covers both the war directories and all of their files, so the pause happens
        // at counts 0, 10, 20 and so on across the whole pass.
        AtomicInteger counter = new AtomicInteger(0);
        // listFiles is used only as an iterator: the filter does the work and always returns
        // false, so the returned array is empty.
        deployFile.listFiles(subDirectory -> {
            if (subDirectory.isDirectory() && subDirectory.getName().endsWith(".war")) {
                if (counter.getAndIncrement() % 10 == 0) {
                    ThreadUtil.sleep(100);
                }
                long now = System.currentTimeMillis();
                // For a war "a.war" inside "app.ear", the event is named "a.war(in app.ear)" with
                // type 3; File.length on a directory is platform-dependent.
                DeployEvent deployEvent = new DeployEvent(IdGen.nextLong(), now, now, subDirectory.getName() + "(in " + deployFile.getName() + ")", subDirectory.length(), subDirectory.lastModified(), (byte) 3);
                DeployDataSender.getInstance().sendEvent(deployEvent);

                // Walks every file below the war with no depth limit, sending each one under that
                // war's own event.
                DirectoryUtil.visitAllSubFilesRecursively(subDirectory, subFiles -> {
                    if (counter.getAndIncrement() % 10 == 0) {
                        ThreadUtil.sleep(100);
                    }
                    sendDeployResource(subFiles, deployEvent);
                }, DummyDirectoryVisitor.getInstance(), Integer.MAX_VALUE);
            }
            return false;
        });
    }

    private void sendEarDeployEventAndResource(DeployEvent deployEvent, File deployFile) {
        // Overwrites the caller's event in place with the directory's name, size, time and type 3.
        fillingDataToDeployEvent(deployEvent, deployFile);
        DeployDataSender.getInstance().sendEvent(deployEvent);

        AtomicInteger counter = new AtomicInteger(0);
        // send ear's top-level files and *.war directories
        deployFile.listFiles(subFile -> {
            // The counter advances for every entry, including entries that the check below skips.
            if (counter.getAndIncrement() % 10 == 0) {
                ThreadUtil.sleep(100);
            }
            // Plain files and ".war" directories at the top level are sent; any other directory is
            // skipped.
            if (!subFile.isDirectory() || (subFile.isDirectory() && subFile.getName().endsWith(".war"))) {
                sendDeployResource(subFile, deployEvent);
            }
            return false;
        });
    }

    private void sendDeployResource(File file, DeployEvent deployEvent) {
        // The resource type decides whether contents are read, so contents may be null when sent.
        byte resourceType = CommonDeployTrace.getResourceType(file.getAbsolutePath());
        byte[] contents = CommonDeployTrace.getNullableFileBytes(file.getAbsolutePath(), resourceType);
        CommonDeployTrace.sendResource(deployEvent, file.getAbsolutePath(), file.lastModified(), file.length(), resourceType, contents);
    }

    private void fillingDataToDeployEvent(DeployEvent deployEvent, File deployFile) {
        deployEvent.fileName = deployFile.getName();
        deployEvent.fileSize = deployFile.length();
        deployEvent.fileLastModified = deployFile.lastModified();
        deployEvent.deployEventType = 3;
    }
}
