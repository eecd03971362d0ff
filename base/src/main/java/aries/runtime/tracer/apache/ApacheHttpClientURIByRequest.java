/*
 * Views a request whose scheme, host and port come from the HttpHost's URI and whose path is
 * captured once at construction.
 */
package aries.runtime.tracer.apache;

import java.net.URI;

public class ApacheHttpClientURIByRequest implements ApacheHttpClientURI {
    private final URI uri;
    private final String path;

    public ApacheHttpClientURIByRequest(ApacheHttpClientRequest httpRequest, ApacheHttpClientHost httpHost) {
        this.uri = URI.create(httpHost.toURI());
        this.path = httpRequest.getPath();
    }

    @Override
    public boolean isSecure() {
        return "https".equals(uri.getScheme());
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getHost() {
        return uri.getHost();
    }

    @Override
    public String getProtocol() {
        return uri.getScheme();
    }

    @Override
    public int getPort() {
        return uri.getPort();
    }

    @Override
    public String toString() {
        // Renders only the request path, without scheme, host or port.
        return getPath();
    }
}
