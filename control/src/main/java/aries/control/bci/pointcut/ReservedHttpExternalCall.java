/*
 * Registers HTTP client methods into caller-supplied selectors, with each group gated by its own
 * configuration flag. register is the sole entry point. It only adds entries and holds no state,
 * so the caller owns the selectors and decides when to create or clear them. The Apache group
 * writes to both selectors; every other group writes only to the first.
 */
package aries.control.bci.pointcut;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.config.ConfigCache;
import aries.control.pointcut.ClassSelector;

public class ReservedHttpExternalCall {

    public void register(ClassSelector classSelector, ClassSelector superSelector) {
        if (ConfigCache.getBoolean("trace_http_url_connection")) {
            registerBuiltInHttpUrlConnection(classSelector);
        }
        // The JDK HttpClient entries require JavaVersion.isGreaterThan(JAVA_V11) to be true in
        // addition to "trace_http_client".
        if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V11) && ConfigCache.getBoolean("trace_http_client")) {
            registerBuiltInHttpClient(classSelector);
        }
        if (ConfigCache.getBoolean("enable_reserved_externalcall_for_http")) {
            registerApacheHttpClient(classSelector, superSelector);
        }
        if (ConfigCache.getBoolean("enable_reserved_externalcall_for_http")) {
            registerOkHttp(classSelector);
        }
    }

    private void registerBuiltInHttpUrlConnection(ClassSelector classSelector) {
        // These entries give only a method name, with no descriptor, unlike the Apache and OkHttp
        // entries.
        classSelector.add("sun.net.www.http.HttpClient", "writeRequests");
        classSelector.add("sun.net.www.http.HttpClient", "parseHTTP");
        // The weblogic class is registered under the same "trace_http_url_connection" flag as the
        // sun.net classes.
        classSelector.add("weblogic.net.http.HttpClient", "parseHTTP");
    }

    private void registerApacheHttpClient(ClassSelector classSelector, ClassSelector superSelector) {
        // CloseableHttpClient goes into superSelector, while the AbstractHttpClient entries below
        // go into classSelector. The descriptor is doExecute(HttpHost, HttpRequest, HttpContext)
        // returning CloseableHttpResponse.
        superSelector.add("org.apache.http.impl.client.CloseableHttpClient",
                "doExecute(Lorg/apache/http/HttpHost;" +
                        "Lorg/apache/http/HttpRequest;" +
                        "Lorg/apache/http/protocol/HttpContext;" +
                        ")Lorg/apache/http/client/methods/CloseableHttpResponse;");
        classSelector.add("org.apache.http.impl.client.AbstractHttpClient",
                "doExecute(Lorg/apache/http/HttpHost;" +
                        "Lorg/apache/http/HttpRequest;" +
                        "Lorg/apache/http/protocol/HttpContext;" +
                        ")Lorg/apache/http/client/methods/CloseableHttpResponse;");
        // Same parameter list as the doExecute entry above, but this execute entry returns
        // HttpResponse rather than CloseableHttpResponse.
        classSelector.add("org.apache.http.impl.client.AbstractHttpClient",
                "execute(Lorg/apache/http/HttpHost;" +
                        "Lorg/apache/http/HttpRequest;" +
                        "Lorg/apache/http/protocol/HttpContext;" +
                        ")Lorg/apache/http/HttpResponse;");
    }

    private void registerBuiltInHttpClient(ClassSelector classSelector) {
        classSelector.add("jdk.internal.net.http.HttpClientImpl", "send");
        classSelector.add("jdk.internal.net.http.HttpClientImpl", "sendAsync");
    }

    private void registerOkHttp(ClassSelector classSelector) {
        // RealCall is registered under both okhttp3 and okhttp3.internal.connection, each as
        // execute() returning Response.
        classSelector.add("okhttp3.RealCall", "execute()Lokhttp3/Response;");
        classSelector.add("okhttp3.internal.connection.RealCall", "execute()Lokhttp3/Response;");
    }

}
