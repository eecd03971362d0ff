/*
 * Records a thrown exception as a profile step of a traced transaction. Both profile overloads
 * build the same PiException: class name, message, a registered stack of at most STACK_TRACE_COUNT
 * frames, and start time and CPU relative to the ActiveObject's start. They then append it through
 * ProfileUtil. One overload finds the current ActiveObject through ActiveObjectMeter, the other
 * takes it as an argument.
 */
package aries.runtime.tracer.impl;

import aries.base.ThreadStack;
import aries.base.profile.IProfileException;
import aries.base.tracer.AgentText;
import aries.lang.profile.PiException;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

public class ProfileExceptionImpl implements IProfileException {

	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
	private static final int STACK_TRACE_COUNT = 20;

	@Override
	public void profile(Throwable t) {
		// No active transaction on this thread means nothing is recorded.
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null || t == null) {
			return;
		}
		PiException exception = new PiException();
		exception.name = t.getClass().getName();
		exception.message = t.getMessage();
		// The stack is stored through AgentText, and the value it returns is what PiException
		// keeps.
		exception.stacks = AgentText.addThreadStack(ThreadStack.getStack(t, 0, STACK_TRACE_COUNT));
		exception.stime = ProfileUtil.calculateStartTime(activeObject.startTime);
		exception.scpu = ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu);
		ProfileUtil.addProfile(activeObject, exception);
	}

	@Override
	public void profile(Object aobj, Throwable t) {
		if (aobj == null || t == null) {
			return;
		}
		// The argument must be an ActiveObject; any other type throws ClassCastException here.
		ActiveObject activeObject = (ActiveObject) aobj;
		PiException exception = new PiException();
		exception.name = t.getClass().getName();
		exception.message = t.getMessage();
		exception.stacks = AgentText.addThreadStack(ThreadStack.getStack(t, 0, STACK_TRACE_COUNT));
		exception.stime = ProfileUtil.calculateStartTime(activeObject.startTime);
		exception.scpu = ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu);
		ProfileUtil.addProfile(activeObject, exception);
	}
}
