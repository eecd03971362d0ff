package aries.core.field;

import aries.util.FieldNameVector;

/**
 * Columns of the table of traced collections (AgentNowStatCollections), in column order.
 */
public class CollectionsFields {
	public static final String key = "key";
	public static final String time = "time";
	public static final String className = "className";
	public static final String size = "size";
	public static final String application = "application";
	public static final String hashCode = "hashCode";
	public static final String stack = "stack";
	public static final String newStack = "newStack";
	public static final String elementType = "elementType";

	public static final FieldNameVector names = FieldNameVector.toMap(CollectionsFields.class);
}
