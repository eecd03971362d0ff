/*
 * Holds the JVM name-plus-descriptor strings of Oracle parameter-setter methods and answers
 * whether a method is in that list. A single instance comes from a lazily loaded holder class.
 * Each entry is a method name followed by its descriptor. For example, "setIntInternal(II)V" takes
 * an int index and an int value and returns void.
 */
package aries.control.bci.pointcut;

import aries.control.util.StringSetWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class OracleSetParameter {
	/**
	 * Static, yet filled by the instance constructor. put and target are instance methods, so
	 * calling them requires getInstance, which means initialize has already run.
	 */
	private static final StringSetWrapper parameter = new StringSetWrapper();
	private OracleSetParameter() {
		initialize();
	}
	/**
	 * The nested holder class is initialised on the first getInstance call, and JVM class
	 * initialisation runs the constructor only once.
	 */
	private static class SingletonHelper {
		private static final OracleSetParameter INSTANCE = new OracleSetParameter();
	}
	public static OracleSetParameter getInstance(){
		return SingletonHelper.INSTANCE;
	}
	private void initialize() {
		parameter.put("setBinaryFloatInternal(ILoracle/sql/BINARY_FLOAT;)V");
		// Overloads need separate entries because matching compares the whole descriptor, not just
		// the name.
		parameter.put("setBinaryFloatInternal(IF)V");
		parameter.put("setBinaryDoubleInternal(ILoracle/sql/BINARY_DOUBLE;)V");
		parameter.put("setBinaryDoubleInternal(ID)V");
		parameter.put("setStringForClob(ILjava/lang/String;)V");
		parameter.put("setFixedCHARInternal(ILjava/lang/String;)V");
		parameter.put("setARRAYInternal(ILoracle/sql/ARRAY;)V");
		parameter.put("setRAWInternal(ILoracle/sql/RAW;)V");
		parameter.put("setCHARInternal(ILoracle/sql/CHAR;)V");
		parameter.put("setDATEInternal(ILoracle/sql/DATE;)V");
		parameter.put("setNUMBERInternal(ILoracle/sql/NUMBER;)V");
		parameter.put("setBLOBInternal(ILoracle/sql/BLOB;)V");
		parameter.put("setCLOBInternal(ILoracle/sql/CLOB;)V");
		parameter.put("setOPAQUEInternal(ILoracle/sql/OPAQUE;)V");
		parameter.put("setSTRUCTInternal(ILoracle/sql/STRUCT;)V");
		parameter.put("setBFILEInternal(ILoracle/sql/BFILE;)V");
		// Matching is case-sensitive, so setBFILEInternal and setBfileInternal are two distinct
		// entries.
		parameter.put("setBfileInternal(ILoracle/sql/BFILE;)V");
		parameter.put("setBytesForBlob(I[B)V");
		parameter.put("setINTERVALYMInternal(ILoracle/sql/INTERVALYM;)V");
		parameter.put("setINTERVALDSInternal(ILoracle/sql/INTERVALDS;)V");
		parameter.put("setTIMESTAMPInternal(ILoracle/sql/TIMESTAMP;)V");
		parameter.put("setTIMESTAMPTZInternal(ILoracle/sql/TIMESTAMPTZ;)V");
		parameter.put("setTIMESTAMPLTZ(ILoracle/sql/TIMESTAMPLTZ;)V");
		parameter.put("setORADataInternal(ILoracle/sql/ORAData;)V");
		parameter.put("setRefTypeInternal(ILoracle/sql/REF;)V");
		parameter.put("setREFInternal(ILoracle/sql/REF;)V");
		parameter.put("setOracleObjectInternal(ILoracle/sql/Datum;)V");
		// Two int parameters and a String, so its descriptor begins with II before the object
		// type.
		parameter.put("setNullInternal(IILjava/lang/String;)V");
		parameter.put("setByteInternal(IB)V");
		parameter.put("setBooleanInternal(IZ)V");
		parameter.put("setShortInternal(IS)V");
		parameter.put("setIntInternal(II)V");
		parameter.put("setFloatInternal(IF)V");
		parameter.put("setLongInternal(IJ)V");
		parameter.put("setDoubleInternal(ID)V");
		parameter.put("setBigDecimalInternal(ILjava/math/BigDecimal;)V");
		parameter.put("setBlobInternal(ILjava/sql/Blob;)V");
		parameter.put("setClobInternal(ILjava/sql/Clob;)V");
		parameter.put("setObjectInternal(ILjava/lang/Object;)V");
		parameter.put("setStringInternal(ILjava/lang/String;)V");
		parameter.put("setDateInternal(ILjava/sql/Date;)V");
		parameter.put("setTimeInternal(ILjava/sql/Time;)V");
		parameter.put("setTimestampInternal(ILjava/sql/Timestamp;)V");
		parameter.put("setURLInternal(ILjava/net/URL;)V");
	}
	/**
	 * Adds to the shared static set, so every later target call on any caller sees the new entry.
	 */
	public void put(String method) {
		parameter.put(method);
	}
	public boolean target(String name) {
		return parameter.contains(name);
	}
	/**
	 * Matches only if getFullDescriptor yields the same name-plus-descriptor form used by the
	 * entries above.
	 */
	public boolean target(MethodWrapper mw) {
		return target(mw.getFullDescriptor());
	}
}
