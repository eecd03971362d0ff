package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.log.Logger;

import java.lang.reflect.Field;

/**
 * IBM CICS Transaction Gateway 의 JavaGateway.flow(GatewayRequest) 호출 이름을 만든다.
 * ECIRequest 의 public 필드 Server, Program 을 읽어 "서버:프로그램" 으로 부른다.
 */
public class CICSExternalCall {
	private static final String UNDEFINED_NAME = "Undefined_Name";

	public String getCICSName(Parameter parameter) {
		final Object request = (parameter == null || parameter.isEmpty()) ? null : parameter.get(0);
		if (request == null) {
			return UNDEFINED_NAME;
		}

		final String program = fieldOrNull(request, "Program");
		if (program == null) {
			return request.getClass().getName();
		}

		final String server = fieldOrNull(request, "Server");
		return server == null ? program : server + ":" + program;
	}

	private String fieldOrNull(Object request, String name) {
		try {
			final Field field = request.getClass().getField(name);
			final Object value = field.get(request);
			if (value == null) {
				return null;
			}
			final String text = value.toString().trim();
			return text.isEmpty() ? null : text;
		} catch (NoSuchFieldException e) {
			return null;
		} catch (Exception e) {
			Logger.debug("I001", e);
			return null;
		}
	}
}
