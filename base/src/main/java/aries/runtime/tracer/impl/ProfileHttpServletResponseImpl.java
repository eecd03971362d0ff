/*
 * Intercepts servlet responses: setStatus stores the HTTP status code on the active transaction,
 * and sendError raises code 1022 for 404 responses when enable_detect_http_incomplete_request is
 * on.
 */
package aries.runtime.tracer.impl;

import aries.base.config.ConfigCache;
import aries.base.profile.IProfileHttpServletResponse;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ActiveObjectSafeAccessor;

public class ProfileHttpServletResponseImpl implements IProfileHttpServletResponse {

	@Override
	public void sendError(int sc) {
		if(!ConfigCache.getBoolean("enable_detect_http_incomplete_request")) {
			return;
		}
		if (sc != 404) {
			return;
		}
		ActiveObject activeObject = ActiveObjectMeter.getInstance().getOrNull();
		if (activeObject == null) {
			return;
		}
		// If the transaction already carries 1022, nothing more is raised, so repeated 404s raise
		// it only once.
		if (activeObject.errorTypeOrZero == 1022) {
			return;
		}

		ActiveObjectErrorRaiser.raise((short) 1022, "url=" + activeObject.serviceName, true);
	}

	@Override
	public void setStatus(int statusCode) {
		ActiveObjectSafeAccessor.setHttpStatusCode(statusCode);
	}
}
