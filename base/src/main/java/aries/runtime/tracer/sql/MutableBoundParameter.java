/*
 * Keeps a bound parameter's key, value and type fixed while its start and end character indexes
 * can be changed. toBoundParameter turns the current values back into a BoundParameter.
 */
package aries.runtime.tracer.sql;

import aries.lang.profile.BoundParameter;

/**
 * Mutable counterpart of BoundParameter used while parsing SQL.
 */
public class MutableBoundParameter{

	public final Object key;
	
	public final String value;
	
	public final byte type;
	
	public int startCharIndexOrN1;
	
	public int endCharIndexOrN1;
	
	public MutableBoundParameter(BoundParameter boundParameter){
		this(boundParameter.key, boundParameter.value, boundParameter.type, boundParameter.startCharIndexOrN1, boundParameter.endCharIndexOrN1 );
	}
	
	public MutableBoundParameter(Object key,  String value, byte type, int startCharIndexOrN1, int endCharIndexOrN1){
		this.key = key;
		this.value = value;
		this.type = type;
		this.startCharIndexOrN1 = startCharIndexOrN1;
		this.endCharIndexOrN1 = endCharIndexOrN1;
	}
	
	/**
	 * Creates an immutable BoundParameter from the current values.
	 * 
	 * @return BoundParameter
	 */
	public BoundParameter toBoundParameter() {
		return new BoundParameter(key, value, type, startCharIndexOrN1, endCharIndexOrN1);
	}
	
	@Override
	public String toString(){
		// Example: key 1, value a, type 3 and indexes -1 and -1 give 1:a(type=3,index=-1~-1).
		return String.format("%s:%s(type=%d,index=%d~%d)", key, value, type, startCharIndexOrN1, endCharIndexOrN1);
	}

}
