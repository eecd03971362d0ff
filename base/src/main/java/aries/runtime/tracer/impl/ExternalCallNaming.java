/*
 * Sets the external call name on an ActiveObject, first asking the profile adapter's rename hook
 * and falling back to a value from the call's parameters or return value. Either path marks the
 * name changed and then publishes its hash on the current external call record.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.util.HashUtil;

class ExternalCallNaming {

	void namingUseParameter(ActiveObject obj, String desc, Parameter p) {
		String name = null;

		try {
			// Any Throwable from the rename hook is logged and treated as no rename.
			name = ProfileAdapter.getExternalCall().changeNameByParameter(desc, new ParameterWrapper(p));
		} catch (Throwable e) {
			Logger.info("B009", e, 10);
		}

		if (name != null) {
			obj.externalCallName = name;
		} else {
			String firstParam = null;
			if (p != null) {
				firstParam = p.getFirstString();
			}
			// Falls back to the first String argument, or to desc when there is none or p is null.
			obj.externalCallName = (firstParam == null) ? desc : firstParam;
		}

		obj.externalCallNameChanged = true;
		ensureChangedName(obj);
	}

	void namingUseReturn(ActiveObject obj, String desc, Object returnValue) {
		String name = null;
		try {
			name = ProfileAdapter.getExternalCall().changeNameByReturn(desc, returnValue);
		} catch (Throwable e) {
			Logger.info("B009", e, 10);
		}

		// A non-String return value with no rename keeps the previous name, yet it is still
		// flagged as changed.
		if (name != null) {
			obj.externalCallName = name;
		} else if (returnValue instanceof String) {
			obj.externalCallName = (String) returnValue;
		}
		obj.externalCallNameChanged = true;
		ensureChangedName(obj);
	}

	/**
	 * The flag is cleared only when an external call record exists; otherwise it stays set. The
	 * hash goes into namingHash and the hash-to-name pair is registered with AgentText.
	 */
	private void ensureChangedName(ActiveObject activeObject) {
		if (activeObject == null) {
			return;
		}

		PiExternalCall profileExternalCall = activeObject.externalCall;

		if (activeObject.externalCallNameChanged && profileExternalCall != null) {
			activeObject.externalCallNameChanged = false;
			profileExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
			AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);
		}
	}
}
