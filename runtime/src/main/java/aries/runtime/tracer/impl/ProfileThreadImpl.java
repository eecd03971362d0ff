package aries.runtime.tracer.impl;

import aries.base.ErrorRaiser;
import aries.base.profile.AsyncService;
import aries.base.profile.IProfileThread;
import aries.base.profile.JvmExecutorService;
import aries.lang.profile.PiThread;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.util.HashUtil;
import aries.util.LongKeyHashedBoundQueue;

/**
 * {@link IProfileThread}の実装クラスです。
 */
public class ProfileThreadImpl implements IProfileThread {

	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
	// the hand-overs begun in run(), by the thread and the identity of the object that runs
	private final LongKeyHashedBoundQueue started = new LongKeyHashedBoundQueue(2000);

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

	// an object of a profile_asynchronous_class is handed over like a task given to an executor
	@Override
	public void constructor(Object object) {

		final String className = object.getClass().getName();
		JvmExecutorService.execute(HashUtil.hash(className), className, object);
	}

	@Override
	public Object invokeStart(Object object) {

		// run inside a transaction, it is a part of that one: ending a hand-over here would end that transaction
		if (activeObjectMeter.isAlive()) return null;
		final String className = object.getClass().getName();
		final Object handle = AsyncService.start(HashUtil.hash(className), className, object);
		if (handle == null) return null;
		started.put(runKey(object), handle);
		return object;
	}

	// gets what invokeStart returned
	@Override
	public void invokeEnd(Object object, Throwable t) {

		final Object handle = (object != null) ? started.remove(runKey(object)) : null;
		if (handle != null) AsyncService.end(handle, t);
	}

	private long runKey(Object object) {

		return ((long) System.identityHashCode(object) << 32) ^ Thread.currentThread().getId();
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
