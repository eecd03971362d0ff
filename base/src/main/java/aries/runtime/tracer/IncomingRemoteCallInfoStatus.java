/*
 * Immutable record of an incoming remote call, holding its key and the caller's domain id and oid,
 * which toString prints together.
 */
package aries.runtime.tracer;

import aries.util.VarargsToString;

public class IncomingRemoteCallInfoStatus {
	public final long remoteCallKey;
	public final short callerDomainId;
	public final int callerOid;

	public IncomingRemoteCallInfoStatus(long remoteCallKey, short callerDomainId, int callerOid) {
		this.remoteCallKey = remoteCallKey;
		this.callerDomainId = callerDomainId;
		this.callerOid = callerOid;
	}

	@Override
	public String toString() {
		return VarargsToString.toString(remoteCallKey, callerDomainId, callerOid);
	}
}
