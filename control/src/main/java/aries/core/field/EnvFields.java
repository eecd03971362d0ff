package aries.core.field;

import aries.util.FieldNameVector;

/**
 * Columns of the table of the JVM's environment (AgentCheckEnv), in column order.
 */
public class EnvFields {
	public static final String key = "key";
	public static final String type = "type";
	public static final String value = "value";

	public static final FieldNameVector names = FieldNameVector.toMap(EnvFields.class);
}
