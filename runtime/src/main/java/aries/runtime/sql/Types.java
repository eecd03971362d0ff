package aries.runtime.sql;

import aries.util.FieldNameMap;

/**
 * Names of the java.sql.Types codes, shown for the out parameters registered on callable statements.
 */
public final class Types {

	public static final FieldNameMap names = FieldNameMap.toMap(java.sql.Types.class);

	private Types() {
	}
}
