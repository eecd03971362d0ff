/*
 * Builds the transaction name for an ActiveObject and registers its hash. The name starts from
 * ao.serviceName. A configured HTTP header can replace it, or selected request parameters can be
 * appended to it. Those parameters are read through the servlet API when isAbleToGetParameter
 * allows it, and otherwise parsed from the raw ao.httpQuery. Configured regex pairs can then
 * rewrite the name.
 */
package aries.runtime.tracer.service;

import aries.base.HttpServletRequest;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.runtime.Configure;
import aries.runtime.tracer.ActiveObject;
import aries.util.HashUtil;
import aries.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

public class TransactionNameResolver {
	private final HttpRequestResolver httpRequestResolver;
	private final Configure configure;

	private TransactionNameResolver() {
		httpRequestResolver = HttpRequestResolver.getInstance();
		configure = Configure.getInstance();
	}

	private static class SingletonHelper {
		private static final TransactionNameResolver INSTANCE = new TransactionNameResolver();
	}

	public static TransactionNameResolver getInstance() {
		return SingletonHelper.INSTANCE;
	}

	public void settingAndSendTransactionName(ActiveObject ao,
			 String serviceName) {
		if (ao == null) {
			return;
		}

		ao.serviceName =  serviceName == null ? "unknown"
				: serviceName;
		settingAndSendTransactionName(ao);
	}

	/**
	 * Unlike the two-argument form, this overload does not check ao for null. The hash is always
	 * recomputed from the current serviceName, but the name text is registered here only when
	 * send_transaction_name_on_active_service is off.
	 */
	public void settingAndSendTransactionName(ActiveObject ao) {
		ao.serviceHash = HashUtil.hash(ao.serviceName);
		if (!ConfigCache.getBoolean("send_transaction_name_on_active_service")) {
			AgentText.addServiceName(ao.serviceHash, ao.serviceName);
		}
	}

	public boolean isAbleToGetParameter(HttpServletRequest req, String uri) {
		try {
			String type = req.getContentType();
			// A missing content type counts as readable. Any type not starting with
			// form-urlencoded, for example multipart/form-data, blocks parameter reads, and so
			// does a uri beginning with any configured prefix. An exception during these checks is
			// logged and the result stays true.
			if (type != null && !type.startsWith("application/x-www-form-urlencoded")) {
				return false;
			}

			if (uri != null) {
				String[] keys = ConfigCache.getValues("ignore_url_post_request_parsing_prefix");
				for (String key : keys) {
					if (uri.startsWith(key)) {
						return false;
					}
				}
			}

		} catch (Exception ex) {
			Logger.debug("I001", ex);
		}

		return true;
	}

	
	/* naming example: http header, parameters */
	public String getTransactionName(HttpServletRequest httpServletRequest, ActiveObject ao, boolean isAbleToGetRequestParam) {
		// SERVICE_NAMING_BY_HTTP_HEADER,
		String transactionName = httpRequestResolver.getHeaderOrNull(httpServletRequest, ConfigCache.getValue("service_naming_by_http_header"));
		// A header value, when present, becomes the whole name, without ao.serviceName.
		if (transactionName != null) {
			return transactionName;
		}
		return appendHttpQueryToTransactionName(httpServletRequest, ao, isAbleToGetRequestParam );
	}

	
	/* naming example: http header */
	public String appendTransactionNamingByHttpHeader(HttpServletRequest httpServletRequest, ActiveObject ao) {
		String[] header = ConfigCache.getValues("append_service_naming_by_http_header");
		StringBuilder headerValue = new StringBuilder();
		for (String key : header) {
			String value = httpRequestResolver.getHeaderOrNull(httpServletRequest, key);
			if (value != null) {
				headerValue.append("+").append(value);
			}
		}
		// Example: serviceName /order with headers X-A and X-B configured and only X-B=v sent
		// gives /order+v. With none of the headers present, the name is unchanged.
		return ao.serviceName + headerValue;
	}

	
	/* ?key etc parse request key*/
	private String appendHttpQueryToTransactionName(HttpServletRequest httpServletRequest, ActiveObject ao, boolean canIServletRequestAbleGetParameter) {
		String[] requestKeys = ConfigCache.getUrlAdditionalRequestKeys();
		// With no configured keys the name is the plain service name. Otherwise servlet parameters
		// are preferred and the raw query string is the fallback.
		if (requestKeys == null || requestKeys.length == 0) {
			return ao.serviceName;
		}
		
		if (canIServletRequestAbleGetParameter) {
			return appendHttpQueryToTransactionName(httpServletRequest, ao.serviceName, requestKeys);
		} 
		if ( ao.httpQuery != null ) {
			return appendHttpQueryToTransactionName(ao, requestKeys);
		}
		return ao.serviceName;
	}

	private String appendHttpQueryToTransactionName(HttpServletRequest httpServletRequest, String transactionName, String[] requestKeys) {
		StringBuilder trasactionNameBuilder = new StringBuilder(transactionName);
		boolean startQueryString = false;
		int[] valueLength = ConfigCache.getUrlAdditionalRequestValuesSize();
		for (int i = 0; i < requestKeys.length; i++) {
			String[] value = httpServletRequest.getParameterValues(requestKeys[i].trim());
			if (value == null || value.length == 0 || value[0] == null || value[0].isEmpty() ){ 
				continue;
			}
			String parameterValue = value[0];
			// A positive size at the same index as the key truncates the value; otherwise
			// StringUtils.ellipsis shortens it to 80. The size array is indexed by key position,
			// so when non-empty it must be at least as long as requestKeys.
			if(valueLength != null && valueLength.length > 0 && valueLength[i] > 0) {
				if (parameterValue.length() > valueLength[i]) {
					parameterValue = parameterValue.substring(0, valueLength[i]);
				}
			}else {
				parameterValue = StringUtils.ellipsis(parameterValue, 80);
			}
			// Only the first non-empty value of each key is used. Example: name /list, keys page
			// and q, request page=2&q=abc gives /list+(page=2&q=abc). The closing parenthesis is
			// added only if some key matched.
			trasactionNameBuilder.append(!startQueryString ? "+(" : "&").append(requestKeys[i].trim()).append("=").append(parameterValue);
			startQueryString = true;
		}
		if (startQueryString) {
			trasactionNameBuilder.append(")");
		}
		return trasactionNameBuilder.toString();
	}
	
	private String appendHttpQueryToTransactionName(ActiveObject ao, String[] requestKeys) {
		StringBuilder trasactionNameBuilder = new StringBuilder(ao.serviceName);
		int[] valueLength = ConfigCache.getUrlAdditionalRequestValuesSize();
		boolean startQueryString = false;
		String httpQuery =  ao.httpQuery;
		for (int i = 0; i < requestKeys.length; i++) {
			// A key whose key= text already appears anywhere in the name so far, the service name
			// included, is not added again.
			if (trasactionNameBuilder.toString().contains(requestKeys[i] + "=")) {
				continue;
			}
			
			int keyIndex = httpQuery.indexOf(requestKeys[i]+"=");
			int start = keyIndex + requestKeys[i].length() + 1;
			
			// Skips keys absent from the query and keys whose = is the last character, where no
			// value follows. The value runs to the next & or to the end, and is taken raw without
			// URL decoding. Keys are not trimmed here.
			if ( keyIndex == -1 || start >= httpQuery.length() ) {
				continue;
			}
			
			int end = httpQuery.indexOf('&', start);
			String parameterValue ;
			if (end > -1 ) {
				parameterValue = httpQuery.substring(start, end);
			}else {
				parameterValue = httpQuery.substring(start);
			}
			if(valueLength != null && valueLength.length > 0 && valueLength[i] > 0) {
				if (parameterValue.length() > valueLength[i]) {
					parameterValue = parameterValue.substring(0, valueLength[i]);
				}
			}else {
				parameterValue = StringUtils.ellipsis(parameterValue, 80);
			}
			
			trasactionNameBuilder.append(!startQueryString ? "+(" : "&").append(requestKeys[i]).append("=").append(parameterValue);
			startQueryString = true;
			
		}
		if (startQueryString) {
			trasactionNameBuilder.append(")");
		}
		return trasactionNameBuilder.toString();
	}

	public String replaceTransactionName(String transactionName) {
		String replacedName = transactionName;
		try {
			List<Object> replaceUrlRegexList = configure.getReplaceUrlRegexList();
			if (replacedName == null || replaceUrlRegexList.isEmpty()) {
				return replacedName;
			}
			// The list holds pairs: a Pattern at each even index, followed by its replacement
			// string. Entries that are not a Pattern are skipped. Each replaceAll works on the
			// previous result, so the order of the pairs matters.
			for (int i = 0; i < replaceUrlRegexList.size(); i = i + 2) {
				Object object = replaceUrlRegexList.get(i);
				if (object instanceof Pattern) {
					replacedName = ((Pattern) object).matcher(replacedName).replaceAll(
							(String) replaceUrlRegexList.get((i + 1)));
				}

			}

		} catch (Exception e) {

			// On any failure the name is logged, and the replacements already applied are kept in
			// the returned value.
			Logger.info("I001", transactionName);
			Logger.info("I001", "TransactionNameResolver.replaceTransactionName = " + e.getMessage());
		}
		return replacedName;
	}

}
