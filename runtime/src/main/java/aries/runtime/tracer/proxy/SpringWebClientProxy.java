/*
 * Links a reactive Spring WebClient call made inside a traced transaction to the service work it
 * triggers. before runs on the calling side: it allocates caller and callee ids, records a
 * PiAsyncCall on the caller's ActiveObject and stores the InternalContext in ExternalCallMap under
 * the identity hash of the intercepted object. start looks up that entry by the same object,
 * creates a reactive service context, moves its txid to the callee id and removes the entry. end
 * closes the transaction and, when collect_reactive_elapsed_time is on, turns the stored
 * PiAsyncCall into a PiExternalCall with elapsed time and CPU. The webClient delegate is loaded
 * lazily through the reactive client class loader and shared statically.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.context.ExternalCallMap;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.ISpringWebClient;
import aries.base.profile.ReactiveService;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.base.util.ClassNewInstance;
import aries.lang.profile.PiAsyncCall;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.ReactiveServiceContext;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;
import aries.util.HashUtil;

public class SpringWebClientProxy implements ISpringWebClient {
	
	// lock
	private static final Object LOCK = new Object();
	
	// transaction resolver
	private final TransactionResolver transactionResolver = TransactionResolver.getInstance();
	
	// active object meter
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
	
	// web client
	public static ISpringWebClient webClient = null;
	
	// constructor
	public SpringWebClientProxy() {}

	private void init(Object execution) {
		synchronized (LOCK) {
			if (webClient == null) {
				webClient = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getReactiveClient(execution.getClass().getClassLoader()), ISpringWebClient.class, "aries.runtime.reactive.SpringWebClientTrace");
			}
		}
	}

	/**
	 * Without an InternalContext registered for this thread there is no transaction to link, so
	 * nothing is recorded.
	 */
	public synchronized void before(int hash, String desc, Parameter parameter) {
		InternalContext internalContext = InternalContextRegistry.getContext();
		if(internalContext == null) {
			return;
		}
		
		if(webClient == null) {
			init(parameter.get(0));
			if(webClient == null) {
				return;
			}
		}

		// Both the intercepted object and its first argument are checked for an existing entry,
		// but only key1 is stored, and start looks up that same key.
		int key1 = System.identityHashCode(parameter.getThis());
		int key2 = System.identityHashCode(parameter.get(0));
		
		// already registered for this call
		if(ExternalCallMap.get(key1) != null || ExternalCallMap.get(key2) != null) {
			return;
		}
		
		// Ids are generated only after the duplicate check, so a repeated call does not replace
		// the callee id.
		internalContext.generateCallerAndCallee();
		
		PiAsyncCall profileAsyncCall = null;
		ActiveObject activeObject = getActiveObject(internalContext);
		if (activeObject != null) {
			// Start time and CPU are zero and the callee id is carried as the entry's key; with
			// _dev_log on, the name gets a space and the callee id in parentheses appended.
			profileAsyncCall = new PiAsyncCall(
					0L
					, 0L
					, internalContext.callee
					, webClient.naming(parameter) + (ConfigCache.getBoolean("_dev_log")? " ("+internalContext.callee+")" : ""));
			
			// Stored by calleeId so collectReactiveElapsedTime can find it by the txid that
			// swapContext sets to the callee id.
			if(ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
				internalContext.profileAsyncCall.put(profileAsyncCall.calleeId, profileAsyncCall);
			}

			ProfileUtil.addProfile(activeObject, profileAsyncCall);
		}
		// Stored even when profileAsyncCall is null, so start can still link the service context
		// when no ActiveObject was found.
		ExternalCallMap.put(key1, (byte) 0, internalContext, profileAsyncCall);
	}
	
	/**
	 * Prefers the thread's live ActiveObject and falls back to the one stored on the
	 * InternalContext, which may be null.
	 */
	private ActiveObject getActiveObject(InternalContext internalContext) {
		if (activeObjectMeter.isAlive()) {
			return activeObjectMeter.getOrNull();
		}

		return (ActiveObject) internalContext.activeObject;
	}
	
	public Object start(int hash, String desc, Parameter parameter) {
		if(webClient == null) {
			init(parameter.get(0));
			if(webClient == null) {
				return null;
			}
		}
		Object stat  = start0(hash, desc, parameter);
		
		int code = webClient.getStatusCode(parameter);
		// Codes from 400 upward add a line such as WebClient Status Code : 503 to the profile; the
		// ActiveObject is taken from the thread, or else from the thread's InternalContext.
		if(code >= 400) {

			ActiveObject activeObject = null;
			if(activeObjectMeter.isAlive()) {
				activeObject = activeObjectMeter.getOrNull();
			}else {
				InternalContext internalContext = InternalContextRegistry.getContext();
				if (internalContext != null) {
					activeObject = (ActiveObject) internalContext.activeObject;
				}
			}
			ProfileUtil.addProfile(activeObject, "WebClient Status Code : " + code);
		}
		
		return stat;
	}
	
	private Object start0(int hash, String desc, Parameter parameter) {
		int key1 = System.identityHashCode(parameter.getThis());
		try {
			// No entry means before did not register this object, so the call is not linked.
			ExternalCallMap.ID externalCallId = ExternalCallMap.get(key1);
			if(externalCallId == null) {
				return null;
			}
			InternalContext internalContext = externalCallId.internalContext;
			// Caller and callee ids saved by before are copied back so internalService builds the
			// context with them.
			internalContext.caller = externalCallId.caller;
			internalContext.callee = externalCallId.callee;
			
			ServiceContext context =  (ServiceContext) ReactiveService.internalService(hash, desc, internalContext);
			// A null context means no new service context was created; the recorded async call is
			// then closed on the existing ActiveObject instead.
			if(context == null) {
				existsActiveObject(internalContext, externalCallId);
			}
			
			// txid change
			swapContext(externalCallId, context);
			
			return context;
		} catch (Throwable e) {
			Logger.info("B024" , e);
			return null;
		}finally {
			// Removing in finally lets each registration serve one start only.
			ExternalCallMap.remove(key1);
		}
	}
	
	private void swapContext(ExternalCallMap.ID externalCallId, ServiceContext context) {
		// Only a context with an ActiveObject and a nonzero callee is moved; the cast below
		// requires the context to be a ReactiveServiceContext, and the registry swap is given the
		// new txid.
		if (externalCallId.callee == 0 || context == null || context.getActiveObject() == null) {
			return;
		}
		
		ActiveObject activeObject = context.getActiveObject();

		if(activeObject != null) {
			activeObject.txid = externalCallId.callee; 
			InternalContextRegistry.swap(((ReactiveServiceContext) context).context, activeObject.txid);
		}
	}

	private void existsActiveObject(InternalContext internalContext, ExternalCallMap.ID externalCallId) {
		if(externalCallId.profileAsyncCall == null) {
			return;
		}
		
		ActiveObject currentActiveObject = (ActiveObject) internalContext.activeObject;
		// calleeId is zeroed before the copy is made, so the added PiAsyncCall carries 0; a
		// negative CPU difference, such as -3, is clamped to 0.
		externalCallId.profileAsyncCall.calleeId = 0;
		externalCallId.profileAsyncCall.elapsedTime = ProfileUtil.calcElapsedTimeToLong(currentActiveObject.startTime, externalCallId.profileAsyncCall.startTime);
		externalCallId.profileAsyncCall.elapsedCpuTime = ProfileUtil.calcReactiveElapsedCpuTime(currentActiveObject.startCpu, externalCallId.profileAsyncCall.startCpuTime);
		if (externalCallId.profileAsyncCall.elapsedCpuTime < 0) {
			externalCallId.profileAsyncCall.elapsedCpuTime = 0;
		}
		
		ActiveObject activeObject = getActiveObject(internalContext);
	
		ProfileUtil.addProfile(activeObject, new PiAsyncCall(externalCallId.profileAsyncCall.startTime, externalCallId.profileAsyncCall.startCpuTime, externalCallId.profileAsyncCall.calleeId, externalCallId.profileAsyncCall.message));
	}
	
	public void end(Object stat, Throwable thr) {
		end0(stat, thr);
	}
	
	private void end0(Object stat, Throwable thr) {
		// Only a ReactiveServiceContext has an InternalContext to end in the registry; any other
		// stat, including null, still ends the transaction, with a null stat.
		if(stat instanceof ReactiveServiceContext) {
			ReactiveServiceContext context = (ReactiveServiceContext) stat;
			final TransactionContext tctx = new TransactionContext(stat, thr, context.context, TransactionResolver.By.REACTIVE_END);
			tctx.webClientAsyncCall = collectReactiveElapsedTime(context);
			
			transactionResolver.end(tctx);

			InternalContextRegistry.end(context.context);
		}else {
			transactionResolver.end(new TransactionContext(null, thr, TransactionResolver.By.REACTIVE_END));
		}
	}
	
	private PiAsyncCall collectReactiveElapsedTime(ReactiveServiceContext context) {
		if(!ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
			return null;
		}
		// Returns null when the switch is off, parts of the context are missing, no entry exists
		// for the txid or the name is empty; end0 then attaches no async call.
		if(context.context == null || context.activeObject == null) {
			return null;
		}
		long key = context.activeObject.txid;

		PiAsyncCall externalCallProfile = (PiAsyncCall) context.context.profileAsyncCall.get(key);
		
		if(externalCallProfile == null || externalCallProfile.message.isEmpty()) {
			return null;
		}

		ActiveObject currentActiveObject = (ActiveObject) context.context.activeObject;
		if(currentActiveObject == null) {
			return null;
		}

		// Elapsed values are measured from the ActiveObject stored on the InternalContext;
		// negative CPU is clamped to 0.
		externalCallProfile.elapsedTime = ProfileUtil.calcElapsedTimeToLong(currentActiveObject.startTime, externalCallProfile.startTime);
		externalCallProfile.elapsedCpuTime = ProfileUtil.calcReactiveElapsedCpuTime(currentActiveObject.startCpu, externalCallProfile.startCpuTime);
		if (externalCallProfile.elapsedCpuTime < 0) {
			externalCallProfile.elapsedCpuTime = 0;
		}
		
		addExternalCallProfile(context.activeObject, externalCallProfile);

		return externalCallProfile;
	}
	
	@Deprecated
	private void addAsyncCallProfile(ActiveObject activeObject, PiAsyncCall asyncCall) {
		PiAsyncCall currentAsyncCall = new PiAsyncCall(asyncCall.startTime, asyncCall.startCpuTime, 0L);
		currentAsyncCall.message = asyncCall.message;
		currentAsyncCall.elapsedTime = asyncCall.elapsedTime;
		currentAsyncCall.elapsedCpuTime = asyncCall.elapsedCpuTime;

		ProfileUtil.addProfile(activeObject, currentAsyncCall);
	}

	private void addExternalCallProfile(ActiveObject activeObject, PiAsyncCall asyncCall) {
		// The long values are narrowed to int for PiExternalCall, so values beyond the int range
		// wrap; the message hash becomes the naming hash and is registered with AgentText before
		// the call is counted and added to the profile.
		int startTime = (int) asyncCall.startTime;
		int startCpuTime = (int) asyncCall.startCpuTime;

		PiExternalCall externalCall = new PiExternalCall(startTime, startCpuTime);
		externalCall.time = (int) asyncCall.elapsedTime;
		externalCall.cpu = (int) asyncCall.elapsedCpuTime;
		externalCall.namingHash = HashUtil.hash(asyncCall.message);

		AgentText.addExternalCallName(externalCall.namingHash, asyncCall.message);

		StatisticProcessor.addExternalCall(activeObject, externalCall);

		ProfileUtil.addProfile(activeObject, externalCall);
	}
}
