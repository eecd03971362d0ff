package aries.runtime.tracer.impl;

import aries.base.ErrorRaiser;
import aries.base.profile.IProfileThread;
import aries.lang.profile.PiThread;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

/**
 * {@link IProfileThread}の実装クラスです。
 */
public class ProfileThreadImpl implements IProfileThread {

	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	@Override
	public void profile(Thread master, String name) {

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) return;
		addProfile(activeObject, master, getName(master, name));
	}

	@Override
	public void profile(Thread master, Thread parent) {

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) return;
		addProfile(activeObject, master, getName(parent, master));
	}

	private void addProfile(ActiveObject activeObject, Thread master, final String name) {

		final PiThread piThread = new PiThread();
		piThread.tid = (master != null) ? master.getId() : -1;
		piThread.name = name;
		piThread.message = wrapWithTryCatch(master);
		piThread.stime = (int) (System.currentTimeMillis() - activeObject.startTime);
		piThread.scpu = 0;

		ProfileUtil.addProfile(activeObject, piThread);
	}

	private String getName(Thread thread, Thread parent) {

		if (parent != null) return parent.getName();
		return (thread != null) ? thread.getName() : "";
	}

	private String getName(Thread thread, String name) {

		if (name != null) return name;
		return (thread != null) ? thread.getName() : "";
	}

	@Override
	public void end(Thread master, Throwable t) {

		ErrorRaiser.raise(master, t);
	}

	// toString() of the thread may throw; fall back to null
	private String wrapWithTryCatch(Thread target) {

		try {
			return (target != null) ? target.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}
}
