/*
 * Holds a short array as the typed value with tag 37 and exposes it as a numeric array whose
 * elements can be read and written at any primitive width. toBytes emits the tag, a 2-byte count
 * and each element in two bytes. The toObject variants read that form from just after the tag,
 * from a TypeUtil cursor, a byte array or a stream, and fill a new SHORTS element by element.
 * Wider inputs to set are narrowed by a plain cast.
 */
package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

/** Simple type.  
 *<PRE>
 *  1byte     2byte     2-byte       [0|1|2|3....]
 *--------------------------------
 * #37  [array size]  [short....]
 *--------------------------------
  1+2+array_size*2
  
 *
 *</PRE>
 */


public class SHORTS extends NUMBERA {
   public final short[] value;
   public SHORTS(int len) { 
	   this.value =new short[len] ;	
   }
   public SHORTS(short[] value) { 
	   this.value =value ; 
   }

   public byte  getType () {return  37; }

   public short get  (int i)  { return this.value[i] ; }
   
   public String getTypeName () {  return "shorts"; }

   /**
    * Uses the "short[" prefix, so {1,2} gives "short[1,2]", unlike the braces that getStringValue
    * produces.
    */
   public String toString () {
      String r = "short[" ;
      for ( int i = 0; i < value.length; i++ ) {
         if ( i > 0 ) r+=",";
         r += value[i] ;
      }
      r += "]" ;
      return r ;
   }

   public float getNumberValue () { return 0 ;}

   public String getStringValue () {
      if ( value == null ) return null ;
      StringBuilder sb = new StringBuilder() ;
      sb.append("{") ;
      for (int i = 0; i < value.length; i++) {
         if( i > 0) 
            sb.append(",") ;
         sb.append(value[i]) ;
      }
      sb.append("}");
      return sb.toString() ;
   }

   /** to bytes

    */
   public byte[] toBytes() {
      // Example: {1,2} gives 7 bytes, with the tag at 0, the count 2 in bytes 1 and 2, and the
      // elements in bytes 3 to 4 and 5 to 6.
      byte[] b = new byte[1+2+value.length*2] ;
      b[0] = 37 ;
      // The length is cast to short and readers mask it with 0xFFFF, so up to 65535 elements
      // survive the round trip.
      ByteUtil.setshort(b,1,(short)value.length) ;
      for (int i=0;i < value.length;i++) {
          ByteUtil.setshort(b,3+i*2,value[i]) ;
      }
      return b ;
   }


   public static byte[] toBytes(short[] value) {
      byte[] b = new byte[1+2+value.length*2] ;
      b[0] = 37 ;
      ByteUtil.setshort(b,1,(short)value.length) ;
      for (int i=0;i < value.length;i++) { ByteUtil.setshort(b,3+i*2,value[i]) ; }
      return b ;
   }               


   public Object toDataObject() { return value ; }

   public int compareTo(TYPE o) {
      if( o == null) return 1 ;
      if ( this == o ) return 0 ;

      if ( o.getType() == 37 )
         return compareTo(value,((SHORTS)o).value) ;
      else
         return ( getType() & 0xFF ) - (o.getType() & 0xFF ) ;
   }

   public boolean isString() { return false ; }

   public boolean isNumber() { return false ; }

   public int hashCode() {
      return value == null ? 0 : Arrays.hashCode(value) ;
   }

   public boolean equals ( Object o ) {
      if ( o instanceof SHORTS )
         return equals(value,((SHORTS)o).value) ;
      else
         return false ;
   }
   
   public int length() { return value == null?0:value.length ; }
   
   public String stringValue (int idx) { return Short.toString(value[idx]) ; }
   /**
    * Narrows by keeping the low 8 bits, so 300 becomes 44.
    */
   public byte   byteValue   (int idx) { return (byte)value[idx] ; }
   public  short shortValue   (int idx) { return value[idx] ; }
   public  int   intValue     (int idx) { return value[idx] ; }
   public  float floatValue   (int idx) { return value[idx] ; }
   public  long  longValue    (int idx) { return value[idx] ; }
   public  double doubleValue (int idx) { return value[idx] ; }  
   
   public void set(int idx, byte    n) { value[idx] = n ; }
   public void set(int idx, short    n) { value[idx] = n ; }
   /**
    * Narrowing casts keep the low 16 bits, so 70000 is stored as 4464. Float and double inputs are
    * first truncated toward zero, so 3.9 becomes 3.
    */
   public void set(int idx, int      n) { value[idx] = (short)n ; }
   public void set(int idx, float    n) { value[idx] = (short)n ; }
   public void set(int idx, long     n) { value[idx] = (short)n ; }
   public void set(int idx, double   n) { value[idx] = (short)n ; }
   
   public void set(int idx, TYPE n) { 
		// A null value, or one whose type code differs from getBaseType, is ignored without error;
		// any other value is read as a SHORT.
		if (n == null || n.getType() != getBaseType())
			return; value[idx] = (( SHORT )n).value ; 
   }
   
   public byte getBaseType() { return 2 ; }
   
   public TYPE indexOf(int idx) { return new SHORT(value[idx]);  }
   
   /**
    * Returns a zero-filled SHORTS of the requested length.
    */
   public NUMBERA create(int len) { return new SHORTS(len);  }
   
   public static TYPE toObject ( TypeUtil o ) {
      // The count is unsigned, from 0 to 65535. Each element moves the cursor by two, so it ends
      // just past the last element and the next value can follow.
      int sz =  ByteUtil.getshort (o.buf,o.offset)&0xFFFF ;
      o.offset+=2 ; 
         
      if (sz < 0 ) throw new AriesRuntimeException("Invalid size="+sz) ;
      SHORTS no = new SHORTS (sz) ;
      for (int i=0;i < sz;i++) {
         no.set(i,ByteUtil.getshort(o.buf,o.offset)) ;
         o.offset+=2 ;
      }
      return no ;
   }

   public static TYPE toObject(byte[] buf,int offset) {
	  // Works like the cursor version, except the offset is local and the caller does not learn
	  // how many bytes were used.
	  int sz =  ByteUtil.getshort (buf,offset)&0xFFFF ;
      offset+=2 ; 
         
      if (sz < 0 ) throw new AriesRuntimeException("Invalid size="+sz) ;
      SHORTS no = new SHORTS (sz) ;
      for (int i=0;i < sz;i++) {
         no.set(i,ByteUtil.getshort(buf,offset)) ;
         offset+=2;
      }
      return no ;
	   
   }

   public static TYPE toObject(InputStream in) {
	  int sz =  TcpUtil.getshort (in)&0xFFFF ;            
      if (sz < 0 ) throw new AriesRuntimeException("Invalid size="+sz) ;
      SHORTS no = new SHORTS (sz) ;
      for (int i=0;i < sz;i++) {
         no.set(i,TcpUtil.getshort(in)) ;
      }
      return no ;
   }   

}


/* vim:set et sw=3 ts=3: */
