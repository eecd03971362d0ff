/*
 * Stores the client IP on an ActiveObject as bytes, taken either from a method argument chosen by
 * the configured parameter order or from a return value.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.util.Cast;
import aries.util.IpUtil;
import aries.util.StringUtils;

public class ClientIpSetting {

	void setClientIpByParameter(ActiveObject activeObject, Parameter param) {
		activeObject.ipaddr = getBytes(findClientIp(param));
	}

	void setClientIpByReturn(ActiveObject activeObject, Object returnValue) {
		activeObject.ipaddr = getBytes(returnValue);
	}

	/**
	 * Only String and byte[] are converted; byte arrays are decoded with the default charset, and
	 * any other value clears the IP to null.
	 */
	private byte[] getBytes(Object o) {
		if (o instanceof String) {
			return IpUtil.toBytesOrNull((String) o);
		} else if (o instanceof byte[]) {
			return IpUtil.toBytesOrNull(new String((byte[]) o));
		} else {
			return null;
		}
	}

	/**
	 * Only the first comma-separated entry of the parameter order is used; "2,3" selects argument
	 * index 1, while 0 stays 0. Any failure is logged and yields null.
	 */
	private Object findClientIp(Parameter param) {
		try {
			String[] keys = StringUtils.token(param.getParamOrder(), ",");
			if (keys.length == 0) {
				return null;
			}

			int idx = new Cast(keys[0]).cint();

			// parameter # starts from 1, but the parameter index from 0
			idx = (idx > 0) ? idx - 1 : idx;

			return param.get(idx);
		} catch (Exception e) {
			Logger.info("I001", e);
			return null;
		}
	}
}
