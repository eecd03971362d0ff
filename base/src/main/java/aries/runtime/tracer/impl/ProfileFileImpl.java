/*
 * Handles file-stream openings. Each opening is counted in PlatformObjectCounter under the active
 * service name, or Unknown. When a transaction is active, it is also added as a PiFile profile
 * entry with start time, CPU and a read/write type, unless its extension is ignored; optionally a
 * five-frame stack trace follows it.
 */
package aries.runtime.tracer.impl;

import aries.base.PlatformObjectCounter;
import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.profile.IProfileFile;
import aries.lang.profile.PiFile;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ProfileFileImpl implements IProfileFile {
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	public ProfileFileImpl() {
	}

	@Override
	public void openFile(Object fis, Object path) {
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		PlatformObjectCounter.openFile(fis, path, activeObject == null ? "Unknown" : activeObject.serviceName);
		if (activeObject == null) {
			return;
		}
		PiFile profileFile = new PiFile( path == null ? "Unknown" : path.toString());
		profileFile.count++;
		// xtype is 1 for input streams, 2 for output streams, and otherwise keeps its default.
		if ((fis instanceof FileInputStream)) {
			profileFile.xtype = 1;
		} else if ((fis instanceof FileOutputStream)) {
			profileFile.xtype = 2;
		}
		profileFile.stime = ProfileUtil.calculateStartTime(activeObject.startTime);
		profileFile.scpu = ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu);
		// The extension includes the dot, so the ignore list must hold entries like .log rather
		// than log.
		if(ConfigCache.getStringSet("ignore_profile_for_file_extension").contains(getExtension(profileFile))){ return; }
		ProfileUtil.addProfile(activeObject, profileFile);
		if (ConfigCache.getBoolean("_use_profile_stack_for_file")) {
            ProfileUtil.addProfile(ThreadStack.getStackTraceToString(activeObject.thread, 5));
		}
	}

	/**
	 * Example: /a/b.txt gives .txt. With no dot, lastIndexOf returns -1, substring throws, and the
	 * whole name is used.
	 */
	private String getExtension(PiFile profileFile) {
		try {
			return profileFile.name.substring(profileFile.name.lastIndexOf("."));
		} catch(Exception e) {
			return profileFile.name;
		}
	}
}
