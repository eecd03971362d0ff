/*
 * Bridges Spring Batch step tracing to implementations loaded at run time through a class loader
 * derived from the traced object's own, and keeps them in static fields shared by all instances.
 * start first checks the profile switch. Otherwise it consumes the TransactionMap entry registered
 * for the execution object, builds a SpringBatchContext through the InternalContext overload and
 * may move that context to the callee transaction id. end passes the start result to the profile
 * or to the TransactionResolver. identityHashCode and addProfile use step without a null check, so
 * init must already have succeeded.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.context.TransactionMap;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.IProfileSpringBatch;
import aries.base.profile.ISpringBatchStep;
import aries.base.tracer.AgentText;
import aries.base.util.ClassNewInstance;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class SpringBatchStepProxy implements ISpringBatchStep {
	
	// lock
	private static final Object LOCK = new Object();

	/**
	 * Both fields are assigned only while step is null, so if step fails to load, both loads are
	 * retried on the next call.
	 */
	public static ISpringBatchStep step = null;
	public static IProfileSpringBatch profile = null;
	
	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
	private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

	private void init(Object execution) {
		synchronized (LOCK) {
			if (step == null) {
				step = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getSpringBatch(execution.getClass().getClassLoader()), ISpringBatchStep.class, "aries.runtime.batch.SpringBatchStepTrace");
				profile = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getSpringBatch(execution.getClass().getClassLoader()), IProfileSpringBatch.class, "aries.runtime.batch.ProfileSpringBatchTrace");
			}
		}
	}
	
	@Override
	public void constructor(int hash, String desc, Object _this) {
		// The unlocked check skips the lock once step is loaded; the second check returns when
		// loading failed.
		if (step == null) {
			init(_this);
		}
		if (step == null) {
			return;
		}

		step.constructor(hash, desc, _this);
	}

	public Object start(int hash, String desc, Parameter parameter) {
		// profile 
		if (ConfigCache.getBoolean("enable_profile_spring_batch")) {
			// With the profile switch on, the TransactionMap entry for the execution is neither
			// read nor removed here.
			return profile.start(hash, desc, parameter);
		}

		// tracer
		final Object execution = parameter.get(0);
		int identityHashCode = System.identityHashCode(execution);
		try {
			AgentText.addMethod(hash, desc);
			// Keyed by the execution's identity hash; with no entry, no transaction was registered
			// for this execution, and the finally block still removes the key.
			TransactionMap.ID txId = TransactionMap.get(identityHashCode);
			if(txId == null) {
				return null;
			}
			if(step == null) {
				init(parameter.getThis());
			}
			
			final InternalContext internalContext = txId.internalContext;
			internalContext.execution = execution;
			SpringBatchContext sbContext = (SpringBatchContext) start(hash, desc, internalContext);
			
			addProfile(execution, txId.callee);	
			
			// take over the callee txid and re-register the context
			if (txId.callee != 0) {
				// The txid that start gave the active object is handed to swap after the callee id
				// has replaced it on the active object.
				long changeTxid = sbContext.getActiveObject().txid;
				sbContext.getActiveObject().txid = txId.callee;
				InternalContextRegistry.swap(internalContext, changeTxid);
			}
			
			return sbContext;
		} catch (Throwable e) {
			Logger.info("B025" , e);
			return null;
		}finally{
			// Removing in finally lets each entry serve one start only, even when start returned
			// null or threw.
			TransactionMap.remove(identityHashCode);
		}
	}
	
	@Override
	public Object start(int hash, String desc, InternalContext internalContext) {
		try {
			ServiceContext context = new SpringBatchContext(internalContext);
			context.setType(5);
			
			// With no live active object on this thread, the loaded step creates one; otherwise
			// the thread's current one is reused and its txid and guid are copied into the
			// internal context.
			if(activeObjectMeter.isDead()) {
				ActiveObject activeObject = (ActiveObject) step.start(hash, desc, internalContext);
				context.setActiveObject(activeObject);
			}else {
				ActiveObject	activeObject = ActiveObjectMeter.getInstance().getOrNull();
				context.setActiveObject(activeObject);
				
				internalContext.executionHah = System.identityHashCode(internalContext.execution);
				internalContext.txid = context.getActiveObject().txid;
				internalContext.guid = context.getActiveObject().guid;
			}
			return context;
		} catch (Throwable e) {
			// Closes the thread's active object so a half-started one is not left open, then
			// reports the error.
			whenOccurExceptionEnsureActiveObjectClose(e);
			return null;
		}
	}
	

	@Override
	public int identityHashCode(Object stepExecution) {
		return step.identityHashCode(stepExecution);
	}
	
	public void end(Object stat, Throwable thr) {
		// A null stat means start produced nothing, so there is nothing to end.
		if(stat == null) {
			return;
		}

		if (ConfigCache.getBoolean("enable_profile_spring_batch")) {
			profile.end(stat, thr);
			return;
		}
		
		transactionResolver.end(new TransactionContext(stat, thr, TransactionResolver.By.BATCH_END));
	}

	@Override
	public void addProfile(Object stepExecution, long callee) {
		step.addProfile(stepExecution, callee);
	}
	
	private void whenOccurExceptionEnsureActiveObjectClose(Throwable thr) {
		activeObjectMeter.close(Thread.currentThread());
		ActiveObjectErrorRaiser.whenOccurThrowable(thr);
	}
}
