/*
 * Records method-level profile entries for the transaction bound to the current thread. start
 * pushes a timed PiMethod onto the ActiveObject and returns it as an opaque token. The matching
 * end call takes that token, fills in elapsed wall and CPU time, reports any thrown exception and
 * pops the entry, so start and end must pair up on the same thread. The capture methods add
 * standalone parameter or return entries whose text comes from the ProfileAdapter hook or falls
 * back to toString, cut to a configured length.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileMethod;
import aries.base.tracer.AgentText;
import aries.base.util.MethodStackCache;
import aries.base.vm.TraceInfoMethodStack;
import aries.lang.profile.PiMethod;
import aries.lang.profile.PiMethodParameter;
import aries.lang.profile.PiMethodReturn;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.util.StringUtils;

import java.util.List;

public class ProfileMethodImpl implements IProfileMethod {

	/**
	 * Shared meter that maps the calling thread to its ActiveObject; each public method looks up
	 * the current transaction here and does nothing when there is none.
	 */
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	/**
	 * Returns the pushed PiMethod as the token that end expects, or null when no transaction is
	 * active, either size limit is reached, or an exception occurs; end returns at once for a null
	 * token.
	 */
	@Override
	public Object start(int hash, String fullDescriptor) {
		try {
			ActiveObject activeObject = activeObjectMeter.getOrNull();
			if (activeObject == null) {
				return null;
			}

			// Reaching the overall limit stops profiling without the log call that the
			// per-transaction limit below makes.
			if (activeObject.checkAllProfileMaxSize()) {
				return null;
			}

			if (activeObject.checkProfileMaxSize() == false) {
				// The start values are derived from the transaction's startTime and startCpu, the
				// same base end uses to compute elapsed time and cpu.
				PiMethod poppedMethod = createProfileMethod(hash, activeObject);
				activeObject.pushProfile(poppedMethod);
				// Records the descriptor under the same hash that is stored in the PiMethod.
				AgentText.addMethod(hash, fullDescriptor);
				return poppedMethod;
			}

			// Reached only when the per-transaction limit is full, so this method is not profiled
			// and null is returned.
			log(activeObject.txid);
		} catch (Exception thr) {
			// Failures go to the error raiser, so start does not throw an Exception to its caller.
			ActiveObjectErrorRaiser.whenOccurThrowable(thr);
		}
		return null;
	}

	/**
	 * The PiMethod starts with time and cpu unset; end fills them in from stime and scpu.
	 */
	private PiMethod createProfileMethod(int key, ActiveObject activeObject) {
		return new PiMethod(key, ProfileUtil.calculateStartTime(activeObject.startTime),
				ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu)
		);
	}

	/**
	 * Normal-return variant, which passes a null Throwable.
	 */
	@Override
	public void end(Object stat) {
		end(stat, null);
	}

	/**
	 * Elapsed values use the current transaction's startTime and startCpu, so the ActiveObject
	 * must be the one that was current at start. The enable_method_exception_event flag is read
	 * from config on every call.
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

			// A null message, for example when the adapter hook throws, still lets the raiser see
			// the raw Throwable.
			String exceptionMessage = catchExceptionOrNull(thrown);
			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(currentTxProfile, thrown, exceptionMessage, ConfigCache.getBoolean("enable_method_exception_event"));

			// The pop comes last, after time and cpu are set and after the exception has been
			// reported.
			currentTxProfile.popProfile(piMethod);
		} catch (Exception thr) {
			ActiveObjectErrorRaiser.whenOccurThrowable(thr);
		}
	}

	/**
	 * Adds a one-off PiMethodParameter entry instead of pushing onto the stack, so no end call
	 * follows. A null parameter records nothing.
	 */
	@Override
	public void capture(int hash, String fullDescriptor, Parameter parameter) {
		if (parameter == null) {
			return;
		}
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return;
		}

		activeObject.addProfile(new PiMethodParameter(hash,
				ProfileUtil.calculateStartTime(activeObject.startTime),
				ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu),
				captureParameter(fullDescriptor, parameter)
		));
	}

	/**
	 * Unlike the parameter variant, a null returnValue is still recorded, as the text "null"
	 * unless the adapter supplies its own text.
	 */
	@Override
	public void capture(int hash, String fullDescriptor, Object returnValue) {
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return;
		}

		activeObject.addProfile(new PiMethodReturn(hash,
				ProfileUtil.calculateStartTime(activeObject.startTime),
				ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu),
				captureReturn(fullDescriptor, returnValue)
		));
	}

	/**
	 * Adapter failures are logged under B009 and turned into null, so end can still pop the entry.
	 */
	private String catchExceptionOrNull(Throwable thrown) {
		try {
			return ProfileAdapter.getMethod().catchException(thrown);
		} catch (Throwable e) {
			Logger.info("B009", e, 10);
		}
		return null;
	}

	/**
	 * Text from the adapter wins, otherwise Parameter.toString is used. The result is shortened by
	 * StringUtils.ellipsis to profile_method_parameter_value_length, which is read on every call.
	 */
	private String captureParameter(String fullDescriptor, Parameter parameter) {
		String parameterValue = captureParameterOrNullFromAdapter(fullDescriptor, parameter);
		if (parameterValue == null) {
			parameterValue = parameter.toString();
		}

		parameterValue = StringUtils.ellipsis(parameterValue, ConfigCache.getInt("profile_method_parameter_value_length"));

		return parameterValue;
	}

	private String captureParameterOrNullFromAdapter(String fullDescriptor, Parameter parameter) {
		try {
			return ProfileAdapter.getMethod().captureParameter(fullDescriptor, new ParameterWrapper(parameter));
		} catch (Throwable e) {
			Logger.info("B009", e, 10);
		}
		return null;
	}

	/**
	 * Same fallback as for parameters, but the limit comes from
	 * profile_method_return_value_length.
	 */
	private String captureReturn(String fullDescriptor, Object returnValue) {
		String returnedValue = captureReturnValueOrNullFromAdapter(fullDescriptor, returnValue);
		if (returnedValue == null) {
			returnedValue = returnValue == null ? "null" : returnValue.toString();
		}

		returnedValue = StringUtils.ellipsis(returnedValue, ConfigCache.getInt("profile_method_return_value_length"));

		return returnedValue;
	}

	private String captureReturnValueOrNullFromAdapter(String fullDescriptor, Object returnValue) {
		try {
			return ProfileAdapter.getMethod().captureReturn(fullDescriptor, returnValue);
		} catch (Throwable e) {
			Logger.info("B009", e, 10);
		}
		return null;
	}

	/**
	 * Works only inside an active transaction. Each cached entry for targetKey that is flagged
	 * newStack gets the current thread stack once; the flag is then cleared, so later calls keep
	 * the first capture.
	 */
	@Override
	public void stackTrace(String targetKey) {
		if (activeObjectMeter.getOrNull() == null) {
			return;
		}
		List<TraceInfoMethodStack> traceInfoMethodStacks = MethodStackCache.INSTANCE.findListForCache(targetKey);
		for (TraceInfoMethodStack traceInfoMethodStack : traceInfoMethodStacks) {
			if (traceInfoMethodStack != null && traceInfoMethodStack.newStack) {
				traceInfoMethodStack.stack = ThreadStack.getStack(2);
				traceInfoMethodStack.newStack = false;
			}
		}
	}
}
