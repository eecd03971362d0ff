/*
 * Starts and ends traces of Spring Batch jobs through a delegate created on first use from the
 * Spring Batch class loader of the first parameter's class. The enable_profile_spring_batch flag
 * chooses between two start paths and decides whether end also ends the InternalContext. The flag
 * is read again on every call, so the start and end of one job follow its value at each call.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.ISpringBatchJob;
import aries.base.tracer.AgentText;
import aries.base.util.ClassNewInstance;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class SpringBatchJobProxy implements ISpringBatchJob {
    private static final Object LOCK = new Object();
    /**
     * Public and static, so it is shared by all instances; it stays null if newInstanceOrNull
     * cannot create it.
     */
    public static ISpringBatchJob job = null;
    private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

    private void init(Object obj) {
        synchronized (LOCK) {
            if (job == null) {
                job = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getSpringBatch(obj.getClass().getClassLoader()), ISpringBatchJob.class, "aries.runtime.batch.SpringBatchJobTrace");
            }
        }
    }

    public Object start(int hashcode, String descriptor, Parameter p) {
        if(ConfigCache.getBoolean("enable_profile_spring_batch")) {
            return start1(hashcode, descriptor, p);
        }
        else {
            return start0(hashcode, descriptor, p);
        }
    }

    /**
     * Used when profiling is enabled. It always builds a new context with a fresh InternalContext.
     * Unlike start0, it neither records the method text nor checks the thread's context.
     */
    private Object start1(int hashcode, String descriptor, Parameter p) {
        if (job == null) {
            init(p.get(0));
        }

        try {
            SpringBatchContext ctx = new SpringBatchContext(p, new InternalContext());
            ctx.setType(5);
            ctx.setActiveObject((ActiveObject) job.start(hashcode, descriptor, ctx.parameter));
            return ctx;
        }
        catch (Throwable e) {
            Logger.info("B025", e);
            return null;
        }
    }

    private Object start0(int hashcode, String descriptor, Parameter p) {
        if (job == null) {
            init(p.get(0));
        }
        AgentText.addMethod(hashcode, descriptor);
        try {
            InternalContext ctx = InternalContextRegistry.getContext();
            // A thread context whose exchange hash differs from the parameter's hashCode counts as
            // absent.
            if (ctx != null && ctx.exchangeHashCode != p.hashCode()) {
                ctx = null;
            }

            // Returns null when the job is already traced on this thread, or when the delegate
            // could not be loaded.
            if(ctx != null || job == null) {
                return null;
            }
            else {
                SpringBatchContext ctx2 = new SpringBatchContext(p, new InternalContext());
                ctx2.setType(5);
                // This path passes the new context's InternalContext to the delegate, and end
                // later ends that context.
                ctx2.setActiveObject((ActiveObject) job.start(hashcode, descriptor, ctx2.parameter, ctx2.internalContext));
                return ctx2;
            }
        }
        catch (Throwable e) {
            Logger.info("B025", e);
            return null;
        }
    }

    public void end(Object stat, Throwable error) {
        // Starts that failed or were skipped return null, so there is nothing to end.
        if (stat == null) {
            return;
        }

        // The transaction is ended on both paths, before the flag is checked.
        transactionResolver.end(new TransactionContext(stat, error, TransactionResolver.By.BATCH_END));

        boolean isEnableProfile = ConfigCache.getBoolean("enable_profile_spring_batch");
        if(isEnableProfile) {
            return;
        }

        // End internalContext only with disabled config
        if (stat instanceof SpringBatchContext) {
            InternalContextRegistry.end(((SpringBatchContext) stat).internalContext);
        }
    }
}
