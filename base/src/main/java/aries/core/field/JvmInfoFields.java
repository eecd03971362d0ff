/*
 * Five string keys whose values match their field names; value is the same string as
 * ParameterFields.value.
 */
package aries.core.field;

import aries.util.FieldNameVector;

public class JvmInfoFields {
	public static final String type = "type";
	public static final String name = "name";
	public static final String value = "value";
	public static final String desc = "desc";
	public static final String useOutputFormat = "useOutputFormat";
	
	public static final FieldNameVector names = FieldNameVector.toMap(JvmInfoFields.class);
}
