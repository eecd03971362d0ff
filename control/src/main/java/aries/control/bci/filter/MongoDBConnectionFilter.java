package aries.control.bci.filter;

import aries.base.config.Config;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class MongoDBConnectionFilter extends AbstractFilter {

	@Override
	public boolean isA(ClassWrapper cw) {
		return Config.enable_mongodb_connection_trace;
	}

	@Override
	public boolean isA(String className) {
		return Config.enable_mongodb_connection_trace;
	}
}
