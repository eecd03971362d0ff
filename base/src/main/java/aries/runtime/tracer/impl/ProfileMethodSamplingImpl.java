/*
 * Profiles methods like the full method profiler, pushing a timed PiMethod in start and finishing
 * and popping it in end, but start only acts while enable_auto_profile is on and builds each
 * PiMethod with an extra true argument. end fills in elapsed time and cpu from the transaction's
 * start values, reports any thrown exception through the error raiser, then pops the entry.
 */
package aries.runtime.tracer.impl;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileMethod;
import aries.base.tracer.AgentText;
import aries.lang.profile.PiMethod;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;

public class ProfileMethodSamplingImpl implements IProfileMethod {

	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	/**
	 * The flag is read on every call, so turning enable_auto_profile off stops new entries at
	 * once; entries already pushed still finish in end, which does not check it.
	 */
	@Override
	public Object start(int hash, String fullDescriptor) {
		if (ConfigCache.getBoolean("enable_auto_profile") == false) {
			return null;
		}
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return null;
		}

		// When the overall limit is reached, null is returned without logging.
		if (activeObject.checkAllProfileMaxSize()) {
			return null;
		}

		try {
			if (activeObject.checkProfileMaxSize() == false) {
				// The fourth constructor argument, true, is the only difference from the PiMethod
				// built by the full profiler.
				PiMethod poppedMethod = new PiMethod(hash,
						ProfileUtil.calculateStartTime(activeObject.startTime),
						ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu),
						true);
				activeObject.pushProfile(poppedMethod);
				AgentText.addMethod(hash, fullDescriptor);
				return poppedMethod;
			}
			// Reached when the per-transaction limit is full; the txid is logged and this method
			// is skipped.
			log(activeObject.txid);
		} catch (Exception thr) {
			ActiveObjectErrorRaiser.whenOccurThrowable(thr);
		}
		return null;
	}

	@Override
	public void end(Object stat) {
		end(stat, null);
	}

	/**
	 * Fills time and cpu from the current transaction's start values, reports any exception with
	 * the enable_method_exception_event setting, then pops. A null token or a dead meter ends the
	 * call at once.
	 */
	@Override
	public void end(Object stat, Throwable thrown) {
		if (stat == null || activeObjectMeter.isDead()) {
			return;
		}
		try {
			PiMethod piMethod = (PiMethod) stat;
			ActiveObject currentTxProfile = activeObjectMeter.getOrNull();
			piMethod.time = ProfileUtil.calculateElapsedTime(currentTxProfile.startTime, piMethod.stime);
			piMethod.cpu = ProfileUtil.calculateElapsedMethodCpuTime(currentTxProfile.startCpu, piMethod.scpu);

			String exceptionMessage = catchExceptionOrNull(thrown);
			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(currentTxProfile, thrown, exceptionMessage, ConfigCache.getBoolean("enable_method_exception_event"));

			currentTxProfile.popProfile(piMethod);
		} catch (Exception thr) {
			ActiveObjectErrorRaiser.whenOccurThrowable(thr);
		}
	}

	/**
	 * Adapter failures are logged under B009 and become a null message.
	 */
	private String catchExceptionOrNull(Throwable thrown) {
		try {
			return ProfileAdapter.getMethod().catchException(thrown);
		} catch (Throwable e) {
			Logger.info("B009", e, 10);
		}
		return null;
	}
}
