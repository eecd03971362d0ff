package aries.runtime.reactive;

import aries.base.Parameter;
import aries.base.profile.ISpringWebClient;

import java.net.URI;

import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.client.reactive.ClientHttpResponse;
import org.springframework.web.reactive.function.client.ClientRequest;

public class SpringWebClientStandaloneTrace implements ISpringWebClient {
    @Override
    public String naming(Parameter parameter) {
        Object request = parameter.get(0);
        if (request instanceof ClientHttpRequest) {
            URI uri = ((ClientHttpRequest) request).getURI();
            return naming(uri);
        }
        if (request instanceof ClientRequest) {
            URI uri = ((ClientRequest) request).url();
            return naming(uri);
        }
        return "SPRING-WEB-CLIENT";
    }

    private String naming(URI uri) {
        if (uri == null) {
            return "SPRING-WEB-CLIENT";
        }
        // A URI without a host puts the text "null" in front, for example "null/v1" for the
        // relative URI /v1.
        return uri.getHost() + getPort(uri) + uri.getPath();
    }

    private String getPort(URI uri) {
        if (uri != null) {
            int port = uri.getPort();
            if (port > 0) {
                return ":" + uri.getPort();
            }
        }
        return "";
    }

    @Override
    public int getStatusCode(Parameter parameter) {
        Object response = parameter.get(0);
        if (response instanceof ClientHttpResponse) {
            ClientHttpResponse clientHttpResponse = ((ClientHttpResponse) response);
            return clientHttpResponse.getRawStatusCode();
        }
        return -1;
    }
}
