/*
 * Traces non-HTTP service calls through the same TransactionResolver as the HTTP path. begin,
 * reject and end each build a TransactionContext tagged START, REJECT or END and pass it on.
 * Standalone calls are identified by service id and name plus a Parameter, and end receives the
 * call's return value or throwable instead of request and response objects.
 */
package aries.runtime.tracer.service;

import aries.base.Parameter;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.StandaloneServiceContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class StandaloneServiceTrace {
	private static final StandaloneServiceTrace INSTANCE = new StandaloneServiceTrace();
	private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

	public static StandaloneServiceTrace getInstance() {
		return INSTANCE;
	}

	public final ActiveObject begin(int serviceId, String serviceName, int id, String domain, Parameter parameter) {
		TransactionContext context = new TransactionContext(serviceId, serviceName, id, domain, parameter, TransactionResolver.By.START);
		return transactionResolver.begin(context);
	}

	public boolean reject(ServiceContext context) {
		// context must be a StandaloneServiceContext; any other ServiceContext makes this cast
		// throw ClassCastException.
		StandaloneServiceContext standaloneServiceContext = (StandaloneServiceContext) context;
		TransactionContext transactionContext = new TransactionContext(standaloneServiceContext.getDescriptor(), standaloneServiceContext.getParameter(), standaloneServiceContext.activeObject,
				TransactionResolver.By.REJECT);
		return transactionResolver.reject(transactionContext);
	}

	public final void end(Object returnObject, Throwable throwable) {
		// The context carries no descriptor or ActiveObject, so which transaction closes is up to
		// the resolver.
		transactionResolver.end(new TransactionContext(returnObject, throwable, TransactionResolver.By.END));
	}

}
