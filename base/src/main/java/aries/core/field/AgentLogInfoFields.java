/*
 * Five string keys whose values match their field names; one shares its text with a key in
 * ParameterFields, and names is built from this class.
 */
package aries.core.field;

import aries.util.FieldNameVector;

public class AgentLogInfoFields {
	public static final String path = "path";
	public static final String name = "name";
	public static final String lastModified = "lastModified";
	public static final String length = "length";
	public static final String isJenniferLog = "isJenniferLog";
	
	public static final FieldNameVector names = FieldNameVector.toMap(AgentLogInfoFields.class);
}
