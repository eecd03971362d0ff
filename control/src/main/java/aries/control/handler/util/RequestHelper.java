/*
 * Provides two request-handling helpers. exist scans one column of a TABLE for an object's
 * identity hash code. getKeys decodes a serialized request map and collects its "keys" entry into
 * a LongSet.
 */
package aries.control.handler.util;

import aries.lang.INT;
import aries.lang.NUMBER;
import aries.lang.NUMBERA;
import aries.lang.TABLE;
import aries.lang.TMAP;
import aries.lang.TYPE;
import aries.lang.TypeUtil;
import aries.util.LongSet;

public class RequestHelper {
	public boolean exist(TABLE table, Object inner, int HCColumnIndex) {
		if (inner == null)
			return false;
		// The column is expected to hold identity hash codes, so a match means an equal identity
		// hash, not equals(); distinct objects can share one.
		int innerHashCode = System.identityHashCode(inner);

		for (int j = 0, limit = table.size(); j < limit; j++) {
			// Each cell in the column is cast to INT, so any other type there throws
			// ClassCastException.
			int hashCode = ((INT) table.get(j, HCColumnIndex)).intValue();
			if (innerHashCode == hashCode) {
				return true;
			}
		}
		return false;
	}

	public LongSet getKeys(byte[] rawRequest) {
		LongSet keys = new LongSet(100, 1.0f);
		TMAP tmap = (TMAP) TypeUtil.next(rawRequest, 0);
		TYPE keysObject = tmap.get("keys");

		// A single NUMBER yields a one-element set, a NUMBERA yields each of its elements, and a
		// missing or other-typed entry yields an empty set.
		if (keysObject instanceof NUMBER) {
			keys.put(((NUMBER) keysObject).longValue());
		} else if (keysObject instanceof NUMBERA) {
			NUMBERA array = (NUMBERA) keysObject;
			for (int i = 0; i < array.length(); i++) {
				keys.put(array.longValue(i));
			}
		}
		return keys;
	}

}
