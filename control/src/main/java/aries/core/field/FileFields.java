package aries.core.field;

import aries.util.FieldNameVector;

/**
 * Columns of the table of traced open files (AgentNowStatFiles), in column order.
 */
public class FileFields {
	public static final String key = "key";
	public static final String time = "time";
	public static final String name = "name";
	public static final String mode = "mode";
	public static final String length = "length";
	public static final String className = "className";
	public static final String application = "application";
	public static final String hashCode = "hashCode";

	public static final FieldNameVector names = FieldNameVector.toMap(FileFields.class);
}
