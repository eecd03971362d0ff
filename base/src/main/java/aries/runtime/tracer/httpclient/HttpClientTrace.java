/*
 * Reads the target URI of an HTTP client request or response through a reflective no-argument
 * uri() call, with the Method cached per runtime class in ExternalCallUtils. Both getters return
 * an empty Optional on null input, a missing method or a failed call. Access failures on requests
 * go to logMessage, which prints the --add-opens hint when client tracing is on.
 */
package aries.runtime.tracer.httpclient;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.externalcall.ExternalCallUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Optional;

public class HttpClientTrace {
    private HttpClientTrace() {
    }

    /**
     * IllegalAccessException and InvocationTargetException are logged with the --add-opens hint;
     * any other exception, including a failed cast to URI, is only traced.
     */
    static Optional<URI> getUri(Object request) {
        if (request == null) {
            return Optional.empty();
        }

        Method method = httpRequestMethodOrNull(request);
        try {
            if (method != null) {
                return Optional.of((URI) method.invoke(request));
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            logMessage(e);
        } catch (Exception e) {
            Logger.trace("B022", e);
        }
        return Optional.empty();
    }

    /**
     * Unlike getUri, every exception here is only traced, with no --add-opens hint.
     */
    static Optional<URI> getUriFromResponse(Object response) {
        if (response == null) {
            return Optional.empty();
        }

        Method method = httpResponseMethodOrNull(response);
        try {
            if (method != null) {
                return Optional.of((URI) method.invoke(response));
            }
        } catch (Exception e) {
            Logger.trace("B022", e);
        }

        return Optional.empty();
    }

    /**
     * Request and response lookups use the same key format, so one cache entry serves any class
     * that is both.
     */
    private static Method httpRequestMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "uri",
                new Class[]{});
    }

    private static Method httpResponseMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "uri",
                new Class[]{});
    }

    /**
     * Prints nothing when trace_http_client is off.
     */
    public static void logMessage(Exception e) {
        if (!ConfigCache.getBoolean("trace_http_client")) {
            return;
        }

        Logger.info("I001", e.getMessage());
        Logger.info("I001", "To use this feature, use the --add-opens Java option.");
        Logger.info("I001", "  ex) --add-opens=java.net.http/jdk.internal.net.http=ALL-UNNAMED");
    }
}
