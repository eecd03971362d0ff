/*
 * Decides by class name whether a returned object is treated as an Apache HTTP response.
 */
package aries.runtime.tracer.apache;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApacheHttpClientResponse {
	private static final Set<String> responses;

	static {
		responses = new LinkedHashSet<String>();
		responses.add("org.apache.http.HttpResponse");
		responses.add("org.apache.http.message.BasicHttpResponse");
		responses.add("org.apache.http.impl.execchain.HttpResponseProxy");
		responses.add("org.apache.http.client.methods.CloseableHttpResponse");
		responses.add("com.sun.proxy.$Proxy4");
		responses.add("java.lang.reflect.Proxy");
	}

	/**
	 * Only the class's own name and its direct superclass name are matched; implemented interfaces
	 * are not checked.
	 */
	public static boolean acceptable(Class response) {
		return responses.contains(response.getName()) ||
				(response.getSuperclass()!=null && responses.contains(response.getSuperclass().getName()));
	}
}
