/*
 * Tracks outgoing RMI calls as external calls on the current thread's ActiveObject and carries a
 * transaction guid and link key across each call. sendGuid pushes a PiExternalCall and, in
 * topology mode, reflectively calls a setGuid method on the remote stub, keeping its returned
 * key:domain:agent string in a thread-local. sendGuidEnd closes the call, records its time and
 * statistics, and turns that string into the call's remote link. On the receiving side,
 * receiveGuid stores the incoming values in thread-locals and replies with the same key plus this
 * agent's ids.
 */
package aries.runtime.tracer.impl;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileRmi;
import aries.base.profile.ProfileTopology;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.control.bci.util.PointCutUtility;
import aries.core.ActiveServiceStatusCodeDef;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ConstraintOptions;
import aries.runtime.tracer.ProfileUtil;
import aries.util.IdGen;
import aries.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class ProfileRmiImpl implements IProfileRmi {

	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	/**
	 * Per-thread values set by receiveGuid for the call being served; nothing in this class clears
	 * them, so a thread keeps the last values it received.
	 */
	public static final ThreadLocal<String> ACTIVE_GUID = new ThreadLocal<String>();
	public static final ThreadLocal<Long> ACTIVE_OUT_GOING_KEY = new ThreadLocal<Long>();
	public static final ThreadLocal<Short> ACTIVE_DOMAIN_ID = new ThreadLocal<Short>();
	public static final ThreadLocal<Integer> ACTIVE_AGENT_ID = new ThreadLocal<Integer>();
	public static final ThreadLocal<String> ACTIVE_REMOTE_AGENT_INFO = new ThreadLocal<>();

	/**
	 * Set in startExternalCall and used as the ProfileTopology key by both startTopology and
	 * endTopology.
	 */
	public static final ThreadLocal<Thread> CURRENT_THREAD = new ThreadLocal<Thread>();

	/**
	 * Caches the reflected setGuid(String,long,short,int) method, keyed by the remote object's
	 * class rather than the instance, so one lookup serves every stub of that class.
	 */
	private final Map<Object, Method> setGuidMethodOfEachRemoteObject = new ConcurrentHashMap<Object, Method>();

	@Override
	public void sendGuid(Object rmiRemoteObject, int originHash, String originFullDescriptor, int hash, String name) {
		// Exceptions from either step are logged at debug level and not rethrown into the traced
		// RMI call.
		try {
			ActiveObject activeObject = activeObjectMeter.getOrNull();
			if(activeObject != null) {
				// startExternalCall must run first because it sets CURRENT_THREAD, which
				// startTopology reads as its topology key.
				startExternalCall(originHash, originFullDescriptor, activeObject, hash, name);
				startTopology(rmiRemoteObject, activeObject);
			}
		} catch(Exception exception) {
			Logger.debug("I001", exception);
		}
	}

	private void startTopology(Object rmiRemoteObject, ActiveObject activeObject) {
		if(StrictAssociateBaseConfigValue.enableTopologyMode()) {
			ProfileTopology.put(CURRENT_THREAD.get(), IncomingOutgoing.OUTGOING);
			activeObject.outgoingType= IncomingOutgoing.OUTGOING;
			// A fresh key identifies this outgoing call; it is sent to the callee and comes back
			// in the reply string that endTopology parses.
			activeObject.outgoingKey= IdGen.nextLong();
			activeObject.outgoingSid= ConfigCache.getShort("domain_id");
			activeObject.outgoingAgentId=ConfigCache.getInt("agent_id");
			// Holds null when the reflective call fails, which later makes endTopology log instead
			// of building a link.
			ACTIVE_REMOTE_AGENT_INFO.set(invokeSetGuidMethod(rmiRemoteObject, activeObject));
		}
	}

	private void startExternalCall(int originHash, String originFullDescriptor, ActiveObject activeObject, int hash, String name) {
		AgentText.addMethod(originHash, originFullDescriptor);
		// Start time and CPU are taken relative to the transaction's start values; endExternalCall
		// subtracts them from later readings to get the call's own duration.
		PiExternalCall profileExternalCall = new PiExternalCall(
				ProfileUtil.calculateStartTime(activeObject.startTime),
				ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu));
		profileExternalCall.methodDescriptionHash = originHash;
		profileExternalCall.namingHash = hash;
		profileExternalCall.xtype = RemoteCallTypeDef.RMI;
		activeObject.externalCallName = name;
		AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);
		activeObject.externalCallType = profileExternalCall.xtype;
		activeObject.externalCallStarted = true;
		activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTING;
		activeObject.externalCall = profileExternalCall;
		// Pushed here and popped in endExternalCall, so start and end must pair up on the same
		// ActiveObject.
		activeObject.pushProfile(profileExternalCall);
		CURRENT_THREAD.set(Thread.currentThread());
	}

	@Override
	public void sendGuidEnd(Object rmiRemoteObject) {
		// Expects sendGuid to have opened an external call on this thread's ActiveObject, since
		// endExternalCall reads activeObject.externalCall.
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if(activeObject != null) {
			PiExternalCall profileExternalCall = endExternalCall(activeObject);
			if(StrictAssociateBaseConfigValue.enableTopologyMode()) {
				endTopology(activeObject, profileExternalCall);
			}
		}
	}

	private void endTopology(ActiveObject activeObject, PiExternalCall profileExternalCall) {
		if(ACTIVE_REMOTE_AGENT_INFO.get() != null) {
			// The reply has the form outgoingKey:domainId:agentId, as receiveGuid builds it;
			// "42:3:1001" yields key 42, domain 3 and agent 1001.
			StringTokenizer tok = new StringTokenizer(ACTIVE_REMOTE_AGENT_INFO.get(),":");
			String outgoingKey = tok.nextToken();
			String domainId = tok.nextToken();
			String agentId = tok.nextToken();
			profileExternalCall.outgoingRemoteCallInfo=
					OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
							RemoteCallTypeDef.RMI,
							Long.parseLong(outgoingKey),
							Short.parseShort(domainId),
							Integer.parseInt(agentId));
		}else{
			Logger.trace("D011", "Agent GUID is not configured!", 30);
		}

		ProfileTopology.remove(CURRENT_THREAD.get(), activeObject.outgoingType);
	}

	private PiExternalCall endExternalCall(ActiveObject activeObject) {
		PiExternalCall profileExternalCall = activeObject.externalCall;
		// Duration is the current relative time minus the stored start: with stime 100 and a
		// reading of 350, time is 250; CPU is computed the same way.
		profileExternalCall.time =ProfileUtil.calculateStartTime(activeObject.startTime)-profileExternalCall.stime;
		profileExternalCall.cpu =ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu)-profileExternalCall.scpu;
		activeObject.externalCallStarted = false;
		// Count and total time accumulate over all external calls of the transaction.
		activeObject.externalCallCount++;
		activeObject.externalCallTime += activeObject.externalCall.time;
		activeObject.outgoingType = IncomingOutgoing.NONE;
		// Clearing externalCall marks that no call is open; the statistics and pop below still use
		// the local reference.
		activeObject.externalCall = null;
		activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;
		StatisticProcessor.addExternalCall(activeObject, profileExternalCall);
		activeObject.popProfile(profileExternalCall);
		return profileExternalCall;
	}

	private String invokeSetGuidMethod(Object rmiRemoteObject, ActiveObject activeObject) {
		try {
			Method setGuidMethod = setGuidMethodOfEachRemoteObject.get(rmiRemoteObject.getClass());
			if (setGuidMethod == null) {
				// getDeclaredMethod only sees methods declared on the stub's own class; when none
				// matches it throws, and the catch below returns null.
				setGuidMethod = rmiRemoteObject.getClass().getDeclaredMethod("setGuid", String.class, long.class, short.class, int.class);
				synchronized (setGuidMethodOfEachRemoteObject) {
					setGuidMethodOfEachRemoteObject.put(rmiRemoteObject.getClass(), setGuidMethod);
				}
			}
			if (setGuidMethod == null) {
				return null;
			}
			// A transaction without a guid still sends the link key, with the marker
			// only_link_mode in place of the guid, so linking works without guid tracing.
			boolean onlyLinkMode = StringUtils.isNone(activeObject.guid);
			String remoteJenniferInfo = (String)setGuidMethod.invoke(rmiRemoteObject, onlyLinkMode ? "only_link_mode" : activeObject.guid, activeObject.outgoingKey, ConfigCache.getShort("domain_id"), ConfigCache.getInt("agent_id"));
			if(!onlyLinkMode) {
				Logger.trace("I019", "send guid: "  + activeObject.guid );
			}
			return remoteJenniferInfo;
		} catch (Throwable throwable) {
			Logger.debug("I001", throwable);
			return null;
		}
	}

	@Override
	public String receiveGuid(String guid, long outGoingKey, short domainId, int agentId) {
		try {

			// A non-blank guid is stored even when it is the only_link_mode marker; only the trace
			// log skips the marker.
			if (StringUtils.isNotNone(guid)) {
				ACTIVE_GUID.set(guid);
				if (Logger.isTrace() && !"only_link_mode".equals(guid)) {
					Logger.trace("I019", "receive guid: " + guid);
				}
			}
			// Key, domain and agent are stored whatever the guid holds.
			ACTIVE_OUT_GOING_KEY.set(outGoingKey);
			ACTIVE_DOMAIN_ID.set(domainId);
			ACTIVE_AGENT_ID.set(agentId);
		} catch (Exception e) {
			Logger.debug("D011", e, 30);
		}
		// Echoes the caller's key with this agent's domain and agent ids, so the caller can link
		// both ends of the call.
		return new StringBuilder().append(outGoingKey).append(":").append(ConfigCache.getShort("domain_id")).append(":").append(ConfigCache.getInt("agent_id")).toString();
	}

	@Override
	public void invokeSetGuidRemoteMethod(Object thisClass) {
		Method m = null;
		try {
			// Required because the call goes through RemoteObject.getRef() rather than a stub
			// method.
			if (!(thisClass instanceof RemoteObject)) {
				Logger.debug("D011", thisClass + " is not instance of java.rmi.server.RemoteObject");
				return;
			}

			RemoteObject remoteObject = (RemoteObject) thisClass;
			Class<?> targetInterface = findTargetClass(thisClass);
			if (targetInterface == null) {
				Logger.debug("D011", "Could not find remote interface");
				return;
			}

			// Looks up setGuid(String) on the remote interface, not on the stub class.
			m = targetInterface.getDeclaredMethod("setGuid", String.class);
			if (m == null) {
				Logger.debug("D011", "Not exist setGuid method in remote object and interface");
				return;
			}

			Object o = activeObjectMeter.getOrNull();
			// With no active transaction the remote setGuid is still called, with an empty guid.
			String guid = "";
			if (o != null) {
				ActiveObject ac = (ActiveObject) o;
				guid = ConstraintOptions.guidMaxLength(ac.guid);
			} else {
				Logger.debug("D011", "Active object is null");
			}
			// The call goes straight through the remote reference, with the RMI method hash
			// identifying the operation to the server.
			remoteObject.getRef().invoke((Remote) thisClass, m, new Object[] { guid }, computeMethodHash(m));
			Logger.debug("I019", "invoke remote set guid:" + guid);

		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the first interface of the object's own class that directly extends java.rmi.Remote;
	 * for Impl implements Svc with Svc extends Remote it gives Svc, while interfaces of
	 * superclasses or deeper ancestors are not searched and yield null.
	 */
	private static Class<?> findTargetClass(Object thisClass) {
		Class<?>[] interfaces = thisClass.getClass().getInterfaces();
		for (Class<?> inter : interfaces) {
			Class<?>[] insideInterfaces = inter.getInterfaces();
			for (Class<?> insideInterface : insideInterfaces) {
				if ("java.rmi.Remote".equals(insideInterface.getName())) {
					return inter;
				}
			}
		}
		return null;
	}

	/*
	 * Computes the RMI method hash: the first 8 bytes (little-endian) of the
	 * SHA digest of the method name and descriptor.
	 */
	private static long computeMethodHash(Method m) {
		long hash = 0;
		ByteArrayOutputStream sink = new ByteArrayOutputStream(127);
		try {
			// Writing through DigestOutputStream means writeUTF's two-byte length prefix and
			// modified UTF-8 bytes are what get hashed.
			MessageDigest md = MessageDigest.getInstance("SHA");
			DataOutputStream out = new DataOutputStream(new DigestOutputStream(sink, md));

			String s = getMethodNameAndDescriptor(m);

			out.writeUTF(s);
			out.flush();

			byte hasharray[] = md.digest();
			for (int i = 0; i < Math.min(8, hasharray.length); i++) {
				// Byte i fills bits i*8 to i*8+7, so leading digest bytes 0x01 0x02 give 0x0201 in
				// the low bits.
				hash += ((long) (hasharray[i] & 0xFF)) << (i * 8);

			}
		} catch (IOException ignore) {
			/*
			 * can't happen, but be deterministic anyway.
			 */
			hash = -1;
		} catch (NoSuchAlgorithmException complain) {
			// A missing SHA provider is rethrown as an unchecked SecurityException instead of
			// producing a hash.
			throw new SecurityException(complain.getMessage());
		}

		return hash;
	}

	// Builds the method name followed by its JVM descriptor, e.g. setGuid(Ljava/lang/String;)V
	private static String getMethodNameAndDescriptor(Method m) {
		StringBuilder desc = new StringBuilder(m.getName());
		desc.append('(');
		Class<?>[] paramTypes = m.getParameterTypes();
		for (int i = 0; i < paramTypes.length; i++) {
			desc.append(PointCutUtility.getDescriptor(paramTypes[i]));
		}
		desc.append(')');
		Class<?> retType = m.getReturnType();
		// void has the descriptor V; every other type goes through PointCutUtility.getDescriptor.
		if (retType == Void.TYPE) {
			desc.append('V');
		} else {
			desc.append(PointCutUtility.getDescriptor(retType));
		}
		return desc.toString();
	}
}
