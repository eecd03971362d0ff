/*
 * Traces an outgoing Spring REST client call as a PiExternalCall profile entry on the current
 * thread's ActiveObject. start marks the ActiveObject as busy with an external call and registers
 * the thread as OUTGOING in ProfileTopology. It then forwards to a SpringRestClientTrace, loaded
 * lazily through the Spring Boot 3 class loader, and returns the PiExternalCall as the stat. end
 * must receive that stat to measure, name, count and pop the entry and to reset the state start
 * set. The ThreadLocal carries the topology key from start to end and is cleared by every end that
 * gets a non-null stat.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.ISpringBoot3;
import aries.base.profile.ProfileTopology;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.base.util.ClassNewInstance;
import aries.core.ActiveServiceStatusCodeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.AdapterBasic;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.util.HashUtil;

public class SpringRestClientProxy implements ISpringBoot3 {
	
	/**
	 * Holds the thread used as the ProfileTopology key, so end0 removes the same entry that start
	 * added.
	 */
	private static final ThreadLocal<Thread> CURRENT_THREAD = new ThreadLocal<>();

	private static final Object LOCK = new Object();
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	private final AdapterBasic adapter = new AdapterBasic();
	

	public SpringRestClientProxy() {
	}

	/**
	 * Belongs to each instance but is loaded under the static LOCK; while it is null, naming
	 * returns null.
	 */
	private ISpringBoot3 restClient = null;

	private void init(Object _this) {
		synchronized (LOCK) {
			if (restClient == null) {
				restClient = ClassNewInstance
						.newInstanceOrNull(ClassLoaderFactory.getSpringBoot3(_this.getClass().getClassLoader()),
								ISpringBoot3.class, "aries.runtime.springboot3.SpringRestClientTrace");
			}
		}
	}

	/**
	 *
	 * @param originHash              target hash
	 * @param originFullDescriptor    target desc
	 *
	 */
	public Object start(byte moduleId, int originHash, String originFullDescriptor,
			int hash, String name, Parameter parameter) {
		if (restClient == null) {
			init(parameter.get(0));
		}
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		// No ActiveObject, a full profile or an external call already in progress means this call
		// is not traced; returning null makes end a no-op, so nested calls are not counted twice.
		if (activeObject == null || activeObject.checkAllProfileMaxSize() || activeObject.externalCallStarted) {
			return null;
		}
		try {
			AgentText.addMethod(originHash, originFullDescriptor);

			//
			// profile topology
			//
			CURRENT_THREAD.set(Thread.currentThread());
			ProfileTopology.put(CURRENT_THREAD.get(), IncomingOutgoing.OUTGOING);

			// Start time and CPU are offsets from the ActiveObject's start, and end0 subtracts
			// them to get the call's own cost.
			PiExternalCall externalCall = createProfileExternalCall(activeObject);
			externalCall.methodDescriptionHash = hash;

			// These fields are reset by initializeStatus, either in end0's finally block or in the
			// catch below.
			activeObject.externalCallStarted = true;
			activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTING;
			activeObject.externalCall = externalCall;
			activeObject.externalCallType = externalCall.xtype;
			activeObject.externalCallName = adapter.getExternalCallName(originFullDescriptor, new ParameterWrapper(parameter));

			restClient.start(hash, originFullDescriptor, parameter);
			// Pushed only after the delegate's start returned without throwing; end0 pops this
			// same object.
			activeObject.pushProfile(externalCall);
			return externalCall;
		} catch (Exception e) {
			ActiveObjectErrorRaiser.whenOccurThrowable(e);
			// Undoes the state set above so the ActiveObject is not left marked as inside an
			// external call.
			initializeStatus(activeObject);
			ProfileTopology.remove(Thread.currentThread(), activeObject.outgoingType);
			CURRENT_THREAD.remove();
			return null;
		}
	}
	
	private PiExternalCall createProfileExternalCall(ActiveObject activeObject) {
		int stime = ProfileUtil.calculateStartTime(activeObject.startTime);
		int scpu = ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu);
		return new PiExternalCall(stime, scpu);
	}
	
	@Override
	public void end(Object returnValue, Object stat, Throwable thr) {
		if(stat == null) {
			return;
		}
		
		try {
			// The finally block clears the ThreadLocal even when end0 throws.
			end0(returnValue, stat, thr);
		} finally {
			CURRENT_THREAD.remove();
		}
	}
		
	private void end0(Object returnValue, Object stat, Throwable thr) {
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return;
		}
		
		PiExternalCall externalCall = null;
		try {
			// Set first so the status is EXECUTED even if a later step fails; the catch sets it
			// again for that case.
			activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;

			/*
			 * measure external call
			 */
			externalCall = measureProfileOrNull(activeObject, stat, thr);

			/*
			 * apply the external call name if it was changed during the call
			 */
			ensureChangedName(activeObject, externalCall);

			/*
			 * add event
			 */
			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, thr,
					(short) 1014, catchExceptionOrNull(returnValue, stat, thr),
					ConfigCache.getBoolean("enable_externalcall_exception_event"));

			whenEnableTopologyMode(returnValue, stat, thr);
			
			updateExternalCallInActiveObjectState(activeObject, externalCall);

		} catch (Exception e) {
			activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;

			ActiveObjectErrorRaiser.whenOccurThrowable(e);
		} finally {
			// Runs even when measuring failed, so statistics then receive a null external call,
			// and the profile stack is popped with the object start pushed.
			StatisticProcessor.addExternalCall(activeObject, externalCall);
			initializeStatus(activeObject);
			activeObject.popProfile(externalCall);

			ProfileTopology.remove(CURRENT_THREAD.get(), activeObject.outgoingType);
		}
	}

	@Override
	public String naming(int hash, String fullDescriptor, Object returnValue) {
		if (restClient == null) {
			return null;
		}
		return restClient.naming(hash, fullDescriptor, returnValue);
	}
	
	/**
	 * Only a PiExternalCall stat is measured. CPU is the current offset minus the start offset:
	 * with scpu 120 and a current offset of 150, cpu is 30. errTextKey is 1 when a throwable was
	 * passed, else 0.
	 */
	private PiExternalCall measureProfileOrNull(ActiveObject activeObject, Object stat, Throwable thr) {
		if (!(stat instanceof PiExternalCall)) {
			return null;
		}

		PiExternalCall externalCall = (PiExternalCall) stat;
		externalCall.xtype = activeObject.externalCallType;
		externalCall.time = ProfileUtil.calculateElapsedTime(activeObject.startTime, externalCall.stime);
		externalCall.cpu = ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu) - externalCall.scpu;
		externalCall.errTextKey  = thr != null ? 1 : 0;
		externalCall.guidOrNull = activeObject.externalCall != null? activeObject.externalCall.guidOrNull : null;

		return externalCall;
	}

	private void ensureChangedName(ActiveObject activeObject, PiExternalCall externalCall) {
		// Acts only when the name changed during the call; clearing the flag means the new name is
		// registered once.
		if (!activeObject.externalCallNameChanged || externalCall == null) {
			return;
		}

		activeObject.externalCallNameChanged = false;
		externalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
		AgentText.addExternalCallName(externalCall.namingHash, activeObject.externalCallName);
	}
	
	/**
	 * Any failure here is logged with B009 and yields null, so the event is raised without
	 * exception text instead of aborting end0.
	 */
	private String catchExceptionOrNull(Object returnValue, Object stat, Throwable thr) {
		try {
			return  ProfileAdapter.getExternalCall().catchException(returnValue, stat, thr);
		}catch (Throwable e) {
			Logger.info("B009", e, 10);
			return null;
		}
	}
	
	/**
	 * A null externalCall still counts as a call but adds no time: with count 2 and time 300, a
	 * call with time 45 gives 3 and 345.
	 */
	private void updateExternalCallInActiveObjectState(ActiveObject activeObject, PiExternalCall externalCall) {
		activeObject.externalCallCount++;
		activeObject.externalCallTime += externalCall != null? externalCall.time : 0;
	}
	
	private void initializeStatus(ActiveObject activeObject) {
		activeObject.externalCallStarted = false;
		activeObject.externalCall = null;
		activeObject.outgoingType = IncomingOutgoing.NONE;
	}
	
	/**
	 * The loaded delegate's end is called only in topology mode.
	 */
	private void whenEnableTopologyMode(Object returnValue, Object stat, Throwable thr) {
		if(!StrictAssociateBaseConfigValue.enableTopologyMode()) {
			return;
		}
		restClient.end(returnValue, stat, thr);
	}
}
