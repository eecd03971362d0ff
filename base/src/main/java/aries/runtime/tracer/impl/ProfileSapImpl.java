/*
 * Profiles SAP connector calls for the current transaction: start adds a named profile entry, end
 * only logs, and programName builds an id string and attaches it as the guid of the transaction's
 * external call.
 */
package aries.runtime.tracer.impl;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileSap;
import aries.base.tracer.AgentText;
import aries.core.RemoteCallTypeDef;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.util.HashUtil;

public class ProfileSapImpl implements IProfileSap {

	/**
	 * Name and hash given to the external call when programName runs while no external call is
	 * open.
	 */
	private static final String TARGET = "com.sap.conn.rfc.engine.RfcIoOpenCntl.ab_rfcid()";
	private static final int TARGET_HASH = HashUtil.hash(TARGET);
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	@Override
	public void start(String name) {
		Logger.trace("D033", "ProfileSap => start " + name);
		ProfileUtil.addProfile(name);
	}

	@Override
	public void end() {
		Logger.trace("D033", "ProfileSap => end");
	}

	@Override
	public String programName() {
		StringBuilder sb = new StringBuilder();
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject != null) {
			// Hex epoch seconds, then the domain id as 8 hex digits, the txid in hex left-padded
			// with underscores to 17 characters, then externalCallCount as 8 hex digits; a txid of
			// 0x1a becomes 15 underscores followed by 1a.
			sb.append(Integer.toHexString((int) (System.currentTimeMillis() / 1000L)))
					.append(String.format("%08x", ConfigCache.getShort("domain_id")))
					.append(String.format("%17s", Long.toString(activeObject.txid, 16)).replace(' ', '_'))
					.append(String.format("%08x", activeObject.externalCallCount));

			updateCurrentState(activeObject, sb.toString());
		}
		// Without an active transaction the result is the empty builder's string.
		return sb.toString();
	}

	private void updateCurrentState(ActiveObject activeObject, String guid) {
		// Reuses the open external call if one was started; otherwise creates one with zero CPU,
		// which is stored in externalCall without being pushed on the profile stack.
		PiExternalCall profileExternalCall = activeObject.externalCallStarted ? activeObject.externalCall
				: new PiExternalCall(ProfileUtil.calculateStartTime(activeObject.startTime), 0);
		profileExternalCall.xtype = RemoteCallTypeDef.SAP;
		profileExternalCall.guidOrNull = guid;
		activeObject.externalCall = profileExternalCall;
		activeObject.externalCallType = profileExternalCall.xtype;
		// Only a newly created call gets the SAP target name registered.
		if (activeObject.externalCallStarted == false) {
			profileExternalCall.namingHash = TARGET_HASH;
			AgentText.addExternalCallName(profileExternalCall.namingHash, TARGET);
		}
	}

}
