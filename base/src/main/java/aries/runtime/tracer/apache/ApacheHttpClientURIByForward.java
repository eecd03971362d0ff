/*
 * Views a request by taking scheme, host and port from the HttpHost's URI. The path is read from
 * the request on each call.
 */
package aries.runtime.tracer.apache;

import java.net.URI;

public class ApacheHttpClientURIByForward implements ApacheHttpClientURI {
    private final ApacheHttpClientRequest httpRequest;
    private final URI uri;

    public ApacheHttpClientURIByForward(ApacheHttpClientRequest httpRequest, ApacheHttpClientHost httpHost) {
        this.httpRequest = httpRequest;
        this.uri = URI.create(httpHost.toURI());
    }

    @Override
    public boolean isSecure() {
        return "https".equals(getProtocol());
    }

    @Override
    public String getPath() {
        return httpRequest.getPath();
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
        return getProtocol() + "://" + getHost() + ":" + getPort() + getPath();
    }
}
