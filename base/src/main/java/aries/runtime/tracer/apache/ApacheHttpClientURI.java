package aries.runtime.tracer.apache;

/**
 * Read-only view of an outgoing request's scheme, host, port and path.
 */
public interface ApacheHttpClientURI {
    boolean isSecure();

    String getPath();

    String getHost();

    String getProtocol();

    int getPort();
}
