/*
 * Traces outgoing reactive web client calls in three phases that share state through
 * ExternalCallMap and InternalContextRegistry. before records a PiAsyncCall for the calling
 * transaction under the identity hash of the client object. start looks that entry up, falling
 * back to the request object's hash, and builds a ReactiveServiceContext that either begins a new
 * transaction or reuses the caller's active object, then rebinds the context to the callee id. end
 * closes that transaction and, when collect_reactive_elapsed_time is on, fills in the call's
 * timings. init loads the reactive-side helpers lazily into static fields that every instance
 * shares.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.context.ExternalCallMap;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.IMonoSubscriberContext;
import aries.base.profile.ISpringWebClient;
import aries.base.util.ClassNewInstance;
import aries.lang.profile.PiAsyncCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.ReactiveServiceContext;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;
import aries.util.HashUtil;

public class SpringWebClientStandaloneProxy implements ISpringWebClient {

	/**
	 * Guards the one-time creation of the two static helpers.
	 */
	private static final Object LOCK = new Object();
	
	private final TransactionResolver transactionResolver = TransactionResolver.getInstance();
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
	
	private static IMonoSubscriberContext monoSubscriberContext = null;
	/**
	 * Stays null until init succeeds, and each public entry point returns early while it is null.
	 */
	public static ISpringWebClient webClient = null;

	/**
	 * Creates each helper only if it is still null, using the reactive class loader derived from
	 * the given object's class loader, so repeated calls are cheap. newInstanceOrNull leaves a
	 * field null when creation fails, and onEachOperator runs only after the subscriber context is
	 * created.
	 */
	private void init(Object webClient) {
		synchronized (LOCK) {
			if (SpringWebClientStandaloneProxy.webClient == null) {
				SpringWebClientStandaloneProxy.webClient = ClassNewInstance.newInstanceOrNull(
						ClassLoaderFactory.getReactiveClient(webClient.getClass().getClassLoader()),
						ISpringWebClient.class, "aries.runtime.reactive.SpringWebClientStandaloneTrace");
			}
			if (SpringWebClientStandaloneProxy.monoSubscriberContext == null) {
				SpringWebClientStandaloneProxy.monoSubscriberContext = ClassNewInstance
						.newInstanceOrNull(
								ClassLoaderFactory.getReactiveClient(webClient.getClass().getClassLoader()),
								IMonoSubscriberContext.class, "aries.runtime.reactive.MonoSubscriberContext");
				if (SpringWebClientStandaloneProxy.monoSubscriberContext != null) {
					SpringWebClientStandaloneProxy.monoSubscriberContext.onEachOperator();
				}
			}
		}
	}
	
	/**
	 * Runs before the request is sent. It ensures a context exists, skips the call when the client
	 * or request object is already registered, and otherwise registers a PiAsyncCall for start to
	 * pick up.
	 */
	@Override
	public synchronized void before(final int springWebClientProxyHash, final String fullDescriptor, final Parameter parameter) {
		InternalContext context = InternalContextRegistry.getContext();
		// When no context is bound to this thread, a fresh one is started so the call can still be
		// recorded.
		if (context == null) {
			context = new InternalContext();
			context.thread = Thread.currentThread();
			InternalContextRegistry.start(context);
		}
		if (webClient == null) {
			init(parameter.get(0));
			if (webClient == null) {
				return;
			}
		}
		
		// These identity hashes key ExternalCallMap; a hit on either one means the call is already
		// registered, so a repeated before adds no duplicate profile.
		final int webClientHash = System.identityHashCode(parameter.getThis());
		final int requestMonoHash = System.identityHashCode(parameter.get(0));
		if (ExternalCallMap.get(webClientHash) != null || ExternalCallMap.get(requestMonoHash) != null) {
			return;
		}

		// Assigns caller and callee ids; context.callee becomes the async call's calleeId and
		// later the txid of the callee transaction.
		context.generateCallerAndCallee();

		final ActiveObject activeObject = getActiveObject(context);
		long startTime = 0;
		long internalTime = System.currentTimeMillis();
		long startCpu = 0;
		// Start time and CPU stay 0 and the wall clock goes into internalTime, so
		// collectReactiveElapsedTime later takes its internalTime branch; with _dev_log on, the
		// callee id is appended to the name in parentheses.
		final PiAsyncCall profileAsyncCall = new PiAsyncCall(startTime, startCpu, context.callee, webClient.naming(parameter) + (ConfigCache.getBoolean("_dev_log")? " (" + context.callee + ")":""), internalTime);
		if (ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
			// Keyed by calleeId, the same id swapContext later writes to the callee's txid, which
			// is how collectReactiveElapsedTime finds this entry.
			context.profileAsyncCall.put(profileAsyncCall.calleeId, profileAsyncCall);
		}
		if (activeObject != null) {
			// The copy added to the caller's profile carries internalTime 0.
			ProfileUtil.addProfile(activeObject, new PiAsyncCall(startTime, startCpu, context.callee, webClient.naming(parameter) + (ConfigCache.getBoolean("_dev_log")? " (" + context.callee + ")":""), 0));
		}
		// Only the client hash is stored, although lookups also check the request hash.
		ExternalCallMap.put(webClientHash, (byte) 0, context, profileAsyncCall);
	}

	//////////////////////////////////////////////
	// Before Web Client
	//////////////////////////////////////////////

	private ActiveObject getActiveObject(final InternalContext context) {
		// Prefers the meter's active object while the meter is alive, and otherwise falls back to
		// the one held by the context.
		if (this.activeObjectMeter.isAlive()) {
			return this.activeObjectMeter.getOrNull();
		} else {
			return (ActiveObject) context.activeObject;
		}
	}

	//////////////////////////////////////////////
	// Start Web Client
	//////////////////////////////////////////////

	@Override
	public Object start(final int springWebClientProxyHash, final String fullDescriptor, final Parameter parameter) {
		// Runs the start path, then adds a status line to the current active object's profile for
		// any status of 400 or more. Returns the ServiceContext that end later receives, or null
		// when nothing was registered.
		if (webClient == null) {
			init(parameter.get(0));
			if (webClient == null) {
				return null;
			}
		}
		final Object stat = start0(springWebClientProxyHash, fullDescriptor, parameter);
		final int statusCode = webClient.getStatusCode(parameter);
		if (statusCode >= 400) {
			ActiveObject ao = null;
			if (this.activeObjectMeter.isAlive()) {
				ao = this.activeObjectMeter.getOrNull();
			} else {
				final InternalContext context = InternalContextRegistry.getContext();
				if (context != null) {
					ao = (ActiveObject) context.activeObject;
				}
			}

			ProfileUtil.addProfile(ao, "WebClient Status Code : " + statusCode);
		}
		return stat;
	}

	private Object start0(final int springWebClientProxyHash, final String fullDescriptor, final Parameter parameter) {
		final int webClientHash = System.identityHashCode(parameter.getThis());
		final int requestMonoHash = System.identityHashCode(parameter.get(0));
		try {
			// Tries the client hash first, then the request hash; with neither registered, before
			// never saw the call and nothing is traced.
			ExternalCallMap.ID id = ExternalCallMap.get(webClientHash);
			if (id == null) {
				id = ExternalCallMap.get(requestMonoHash);
				if (id == null) {
					return null;
				}
			}
			final InternalContext context = id.internalContext;
			// Restores the ids captured in before onto the stored context, which may belong to
			// another thread.
			context.caller = id.caller;
			context.callee = id.callee;

			final ServiceContext stat = (ServiceContext) internalService(springWebClientProxyHash, fullDescriptor,
					context);

			// internalService returns null only after an exception; the pending async call is then
			// still written to the caller's profile with its timings.
			if (stat == null) {
				existsActiveObject(context, id);
			}

			swapContext(id, stat);

			return stat;
		} catch (final Throwable thr) {
			Logger.info("B024", thr);
		} finally {
			// The entry is removed whether tracing succeeded or threw, so one start consumes a
			// registered client object.
			ExternalCallMap.remove(webClientHash);
		}
		return null;
	}
	
	public Object internalService(final int dispatcher, final String fullDescriptor, final InternalContext context) {
		try {
			// When the meter has no live active object, a new transaction is begun for the web
			// client start; otherwise the context's existing active object is reused.
			if (this.activeObjectMeter.isDead()) {
				final ServiceContext stat = new ReactiveServiceContext(4, context);
				stat.setActiveObject((this.transactionResolver.begin(new TransactionContext(dispatcher, fullDescriptor, context, TransactionResolver.By.WEBCLIENT_START))));
				return stat;
			} else {
				final ServiceContext stat = new ReactiveServiceContext(4, context);
				stat.setActiveObject((ActiveObject) context.activeObject);
				return stat;
			}
		} catch (final Throwable thr) {
			// On failure, the thread's active object is closed before the error is raised, so no
			// half-open transaction stays on the thread.
			whenOccurExceptionEnsureActiveObjectClose(thr);
			return null;
		}
	}

	private void whenOccurExceptionEnsureActiveObjectClose(final Throwable thr) {
		this.activeObjectMeter.close(Thread.currentThread());
		ActiveObjectErrorRaiser.whenOccurThrowable(thr);
	}

	private void swapContext(final ExternalCallMap.ID id, final ServiceContext stat) {
		// Without a callee id or an active object there is nothing to rebind; otherwise the active
		// object takes the callee id as its txid and the context is re-registered under it.
		if (id.callee == 0 || stat == null || stat.getActiveObject() == null) {
			return;
		}
		final ActiveObject ao = stat.getActiveObject();
		if (ao != null) {
			ao.txid = id.callee;
			InternalContextRegistry.swap(((ReactiveServiceContext) stat).context, ao.txid);
		}
	}

	private void existsActiveObject(final InternalContext context, final ExternalCallMap.ID id) {
		if (id.profileAsyncCall != null) {
			final ActiveObject ao = (ActiveObject) context.activeObject;
			// calleeId is cleared before the profile copy is built, so the added PiAsyncCall
			// carries callee id 0; negative CPU results are clamped to 0.
			id.profileAsyncCall.calleeId = 0;
			id.profileAsyncCall.elapsedTime = ProfileUtil.calcElapsedTimeToLong(ao.startTime, id.profileAsyncCall.startTime);
			id.profileAsyncCall.elapsedCpuTime = ProfileUtil.calcReactiveElapsedCpuTime(ao.startCpu, id.profileAsyncCall.startCpuTime);
			if (id.profileAsyncCall.elapsedCpuTime < 0) {
				id.profileAsyncCall.elapsedCpuTime = 0;
			}

			ProfileUtil.addProfile(getActiveObject(context), new PiAsyncCall(id.profileAsyncCall.startTime, id.profileAsyncCall.startCpuTime, id.profileAsyncCall.calleeId, id.profileAsyncCall.message));
		}
	}

	//////////////////////////////////////////////
	// End Web Client
	//////////////////////////////////////////////

	@Override
	public void end(final Object stat, final Throwable thr) {
		end0(stat, thr);
	}
	
	private void end0(final Object stat, final Throwable thr) {
		// A ReactiveServiceContext from start ends its transaction with the async call timings
		// attached and then releases its context. Any other value, including null, ends a
		// transaction with no context.
		if (stat instanceof ReactiveServiceContext) {
			final ReactiveServiceContext srvCnx = (ReactiveServiceContext) stat;
			final TransactionContext trnCnx = new TransactionContext(stat, thr, srvCnx.context, TransactionResolver.By.WEBCLIENT_END);
			trnCnx.webClientAsyncCall = collectReactiveElapsedTime(srvCnx);
			this.transactionResolver.end(trnCnx);
			InternalContextRegistry.end(srvCnx.context);
		} else {
			this.transactionResolver.end(new TransactionContext(null, thr, TransactionResolver.By.WEBCLIENT_END));
		}
	}

	private PiAsyncCall collectReactiveElapsedTime(final ReactiveServiceContext srvCnx) {
		if (!ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
			return null;
		}

		if (srvCnx.context == null || srvCnx.activeObject == null) {
			return null;
		}

		final long txid = srvCnx.activeObject.txid;
		final InternalContext context = srvCnx.context;
		// Looked up by the txid set in swapContext, which equals the calleeId used as the key in
		// before.
		final PiAsyncCall webClientAsyncCall = (PiAsyncCall) context.profileAsyncCall.get(txid);

		// A missing entry or an empty name yields null, and the service name stays unchanged.
		if (webClientAsyncCall == null || webClientAsyncCall.message.isEmpty()) {
			return null;
		}

		final ActiveObject ao = (ActiveObject) context.activeObject;
		if (ao == null) {
			return null;
		}
		
		// internalTime 0 means elapsed time is measured from the active object's start time;
		// otherwise it is measured from the wall clock recorded in before.
		if (webClientAsyncCall.internalTime == 0) {
			webClientAsyncCall.elapsedTime = ProfileUtil.calcElapsedTimeToLong(ao.startTime, webClientAsyncCall.startTime);
		} else {
			webClientAsyncCall.elapsedTime = ProfileUtil.calcElapsedTimeToLong(webClientAsyncCall.internalTime);
		}
		webClientAsyncCall.elapsedCpuTime = ProfileUtil.calcReactiveElapsedCpuTime(ao.startCpu, webClientAsyncCall.startCpuTime);
		if (webClientAsyncCall.elapsedCpuTime < 0) {
			webClientAsyncCall.elapsedCpuTime = 0;
		}

		// Renames the transaction after the call and recomputes serviceHash from the same message
		// so name and hash match.
		srvCnx.activeObject.serviceName = webClientAsyncCall.message;
		srvCnx.activeObject.serviceHash = HashUtil.hash(webClientAsyncCall.message);
		srvCnx.activeObject.serviceNameChanged = true;

		return webClientAsyncCall;
	}
}
