/*
 * Entry point for tracing an HTTP request. begin, end and reject each wrap their arguments in a
 * TransactionContext tagged with a TransactionResolver.By value and hand it to the shared
 * TransactionResolver. This class keeps no per-request state, so matching an end to its begin is
 * left to the resolver.
 */
package aries.runtime.tracer.service;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class HttpServiceTrace {
	private static final HttpServiceTrace INSTANCE = new HttpServiceTrace();
	private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

	private HttpServiceTrace() {
	}

	public static HttpServiceTrace getInstance() {
		return INSTANCE;
	}

	public final ActiveObject begin(int id, String domain, HttpServletRequest request, HttpServletResponse response) {
		// Returns whatever ActiveObject the resolver's begin gives back for this request.
		return transactionResolver.begin(new TransactionContext(id, domain, request, response, TransactionResolver.By.HTTP_START));
	}

	public final void end(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
		transactionResolver.end(new TransactionContext(request, response, throwable, TransactionResolver.By.HTTP_END));
	}

	public boolean reject(ServiceContext context) {
		// The resolver's boolean is passed through unchanged.
		TransactionContext transactionContext = new TransactionContext(context, TransactionResolver.By.HTTP_REJECT);
		return transactionResolver.reject(transactionContext);
	}

}
