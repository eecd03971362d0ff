/*
 * Adds one response header, named by the mobile_monitoring_outgoing_key config value, whose value
 * is a small JSON-style object describing the traced transaction. One entry point takes
 * TransactionMarshalData and writes end time, elapsed time, domain and txid. The other takes an
 * ActiveObject and writes start time, domain, instance and txid. Both use the same header name.
 */
package aries.runtime.tracer.service;

import aries.base.HttpServletResponse;
import aries.base.config.ConfigCache;
import aries.runtime.tracer.ActiveObject;

public class HttpResponseResolver {
	/**
	 * Created eagerly when the class loads; the instance holds no state.
	 */
	private static final HttpResponseResolver INSTANCE = new HttpResponseResolver();

	private HttpResponseResolver() {
	}

	public static HttpResponseResolver getInstance() {
		return INSTANCE;
	}

	public void setOutgoingForImqa(HttpServletResponse response, TransactionMarshalData transactionMarshalData) {
		addHeaderForImqa(response, transactionMarshalData);
	}

	public void setOutgoingForMobile(HttpServletResponse response, ActiveObject activeObject) {
		addHeaderForMobile(response, activeObject);
	}

	private void addHeaderForImqa(HttpServletResponse response, TransactionMarshalData transactionMarshalData) {
		response.addHeader(ConfigCache.getValue("mobile_monitoring_outgoing_key"), generateMobileMonitoringValue(transactionMarshalData));
	}

	private void addHeaderForMobile(HttpServletResponse response, ActiveObject activeObject) {
		response.addHeader(ConfigCache.getValue("mobile_monitoring_outgoing_key"), generateMobileMonitoringValue(activeObject));
	}

	private String generateMobileMonitoringValue(TransactionMarshalData transactionMarshalData) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"endTime\":").append(transactionMarshalData.getEndTime()).append(",");
		sb.append("\"elapsedTime\":").append(transactionMarshalData.getElapsedTime()).append(",");
		// Config values are appended as raw text without quotes, so the result parses as JSON only
		// when they are numeric, for example {"endTime":…,"elapsedTime":…,"domain":…,"txid":…}.
		sb.append("\"domain\":").append(ConfigCache.getValue("domain_id")).append(",");
		sb.append("\"txid\":").append(transactionMarshalData.getTxid());
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Unlike the other variant, this one records the start time and instance id and no elapsed
	 * time.
	 */
	private String generateMobileMonitoringValue(ActiveObject activeObject) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"time\":").append(activeObject.startTime).append(",");
		sb.append("\"domain\":").append(ConfigCache.getValue("domain_id")).append(",");
		sb.append("\"instance\":").append(ConfigCache.getValue("inst_id")).append(",");
		sb.append("\"txid\":").append(activeObject.txid);
		sb.append("}");

		return sb.toString();
	}
}
