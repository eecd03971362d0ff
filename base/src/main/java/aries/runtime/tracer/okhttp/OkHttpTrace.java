/*
 * Turns OkHttp request and response objects into java.net.URI values through reflection, without
 * compile-time OkHttp types. A request is resolved as request.url().uri(), and a response first
 * through response.request(). Every failure yields an empty Optional, and exceptions are logged at
 * trace level under B022.
 */
package aries.runtime.tracer.okhttp;

import aries.base.log.Logger;
import aries.runtime.tracer.externalcall.ExternalCallUtils;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Optional;

public class OkHttpTrace {

    private OkHttpTrace() {
    }

    static Optional<URI> getUri(Object request) {
        if (request == null) {
            return Optional.empty();
        }

        Method method = urlMethodOrNull(request);

        try {
            if (method != null) {
                Object httpUrl = method.invoke(request);
                // The uri() method is looked up on the runtime class of the url() result, not on
                // the request.
                Method uri = uriMethodOrNull(httpUrl);
                if (uri != null) {
                    return Optional.of((URI) uri.invoke(httpUrl));
                }

            }

        } catch (Exception e) {
            Logger.trace("B022", e);
        }
        return Optional.empty();
    }

    static Optional<URI> getUriFromResponse(Object response) {
        if (response == null) {
            return Optional.empty();
        }

        Method method = requestMethodOrNull(response);
        try {
            if (method != null) {
                // Delegates to getUri, so a null request from request() also ends as an empty
                // Optional.
                return getUri(method.invoke(response));
            }
        } catch (Exception e) {
            Logger.trace("B022", e);
        }

        return Optional.empty();
    }

    private static Method urlMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj, "url", new Class[0]);
    }

    private static Method requestMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj, "request", new Class[0]);
    }

    private static Method uriMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj, "uri", new Class[0]);
    }
}
