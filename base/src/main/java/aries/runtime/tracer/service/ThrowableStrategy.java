/*
 * Classifies a throwable caught around traced work and reports it on the given ActiveObject
 * through ActiveObjectErrorRaiser, choosing an error code by its type. Connect, socket and other
 * I/O failures can each be silenced by a config flag. Other exceptions take a path that spots an
 * OutOfMemoryError hidden as the cause and drops messages starting with "[AddToMap". Errors are
 * reported directly. Message text comes from the HTTP profile adapter, with the throwable's
 * toString as the fallback.
 */
package aries.runtime.tracer.service;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.adapter.ProfileAdapter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

public class ThrowableStrategy {
	private final static String OUT_OF_MEMORY_ERROR_CLASS = "java.lang.OutOfMemoryError";

	public enum By {
		SERVLET, NON_SERVLET
	}

	/**
	 * Both By values lead to the same classification; any other value, null included, reports
	 * nothing.
	 */
	public static void occur(ActiveObject ao, Throwable thr, boolean needRaiseServiceError, By by) {
		if (By.SERVLET.equals(by)) {
			raiseThrowable(ao, thr, needRaiseServiceError);

		}
		if (By.NON_SERVLET.equals(by)) {
			raiseThrowable(ao, thr, needRaiseServiceError);
		}
	}

	private static void raiseThrowable(ActiveObject ao, Throwable thr, boolean needRaiseServiceError) {
		// Order matters: ConnectException extends SocketException, which extends IOException, and
		// OutOfMemoryError extends Error, so each narrower test must come first or it would never
		// match. A Throwable that is neither an Exception nor an Error is not reported.
		if (thr instanceof ConnectException) {
			if (!ConfigCache.getBoolean("ignore_connect_exception")) {
				ActiveObjectErrorRaiser.raise(ao, (short) 1031,
						catchExceptionOrNull(thr), true);
			}
		} else if (thr instanceof SocketException) {
			if (!ConfigCache.getBoolean("ignore_socket_exception")) {
				ActiveObjectErrorRaiser.raise(ao, (short) 1031,
						catchExceptionOrNull(thr), true);
			}
		} else if (thr instanceof IOException) {
			if (!ConfigCache.getBoolean("ignore_http_io_exception")) {
				ActiveObjectErrorRaiser.raise(ao, (short) 1007, catchExceptionOrNull(thr),
						true);
			}
		} else if (thr instanceof Exception) {
			throwException(ao, thr, needRaiseServiceError);
		} else if (thr instanceof OutOfMemoryError) {
			ActiveObjectErrorRaiser.raise(ao, (short) 1003, catchExceptionOrNull(thr), true);
		} else if (thr instanceof Error) {
			ActiveObjectErrorRaiser.raise(ao, (short) 1008, catchExceptionOrNull(thr), true);
		}
	}

	private static void throwServletException(ActiveObject ao, Throwable rootCause, boolean needRaiseServiceError) {
		// java.lang.OutOfMemoryError
		if (rootCause != null && rootCause.toString().contains(OUT_OF_MEMORY_ERROR_CLASS)) {
			ActiveObjectErrorRaiser.raise(ao, (short) 1003, rootCause.toString(), true);
			return;
		}

		String cause = catchExceptionOrNull(rootCause);
		if (ignoreExceptionMessage(cause)) {
			return;
		}
		ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(ao, (short) 1001, cause,
				needRaiseServiceError, true);
	}

	/**
	 * Returns null only for a null throwable. If the adapter throws or returns null, the failure
	 * is logged and toString is used instead.
	 */
	private static String catchExceptionOrNull(Throwable t) {
		String exception = null;
		if (t != null) {
			try {
				exception = ProfileAdapter.getHttp().catchException(t);
			} catch (Throwable throwable) {
				Logger.info("B009", throwable, 10);
			}

			if (exception == null) {
				exception = t.toString();
			}
		}
		return exception;
	}

	private static void throwException(ActiveObject ao, Throwable exception,
			boolean needRaiseServiceError) {
		// java.lang.OutOfMemoryError
		Throwable cause = exception.getCause();
		// A wrapped OutOfMemoryError is found by its class name in the cause text and reported
		// with code 1003 instead of 1001. An absent cause becomes the empty string, so the
		// contains checks here and below never see null.
		String causeToString = cause != null ? cause.toString() : "";
		if (causeToString.contains(OUT_OF_MEMORY_ERROR_CLASS)) {
			ActiveObjectErrorRaiser.raise(ao, (short) 1003, causeToString, true);
			return;
		}
		String message = catchExceptionOrNull(exception);
		if (ignoreExceptionMessage(message)) {
			return;
		}
		ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(ao, (short) 1001, message,
				needRaiseServiceError, true);
		if (!causeToString.contains("javax.servlet.ServletException")){
			Logger.trace("I001", exception);
		}
	}

	private static boolean ignoreExceptionMessage(String message) {
		return message != null && message.startsWith("[AddToMap");
	}

}
