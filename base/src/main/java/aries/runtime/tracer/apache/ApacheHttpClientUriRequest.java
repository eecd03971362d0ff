/*
 * Recognises Apache request objects by the package prefix of their runtime class name.
 */
package aries.runtime.tracer.apache;

import java.util.ArrayList;
import java.util.List;

public class ApacheHttpClientUriRequest {
    private static final List<String> reservedPackages = new ArrayList<String>();

    static {
        reservedPackages.add("org.apache.http.client.methods.");
        reservedPackages.add("org.apache.http.message.");
    }

    public static boolean acceptable(Object httpUriRequest) {
        for (String requestPackage : reservedPackages) {
            // Matches any class whose name starts with one of the reserved package prefixes,
            // including classes in nested packages.
            if (httpUriRequest.getClass().getName().startsWith(requestPackage)) {
                return true;
            }
        }
        return false;
    }
}
