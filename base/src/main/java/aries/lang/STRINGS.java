/*
 * Holds a string array as the typed value with tag 44, encoded as a tag byte, a 2-byte count, then
 * each string behind a 2-byte length prefix, the narrower counterpart of LONG_STRINGS. toBytes
 * writes through TcpUtil into a ByteArrayOutputStream. The toObject variants decode from just
 * after the tag, using a TypeUtil cursor, a byte array at an offset, or a stream. Indexed access
 * wraps elements as STRING, and containValue searches for an exact match.
 */
package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Deprecated by LONG_STRINGS.
 * 
 *  1-byte            2byte          2byte   [0|1|2|3....]
 *-----------------------------------------------------------
 * #44: STRINGS    [string count]  [bytecnt] [string-value]
 *-----------------------------------------------------------
 *  .... 
 *                  
 *
 * 
 */
@Deprecated
public class STRINGS extends STRINGA {
   public final String[] value;

   public STRINGS()               { this.value = new String[0] ; }
   public STRINGS(String[] value) { this.value = value ; }
   public byte  getType ()        { return 44; };

   public String getStringValue() {
      if ( value == null ) return null ;
      StringBuilder sb = new StringBuilder() ;
      sb.append("[") ;
      for ( int i = 0 ; i < value.length; i++ ) {
         if ( i > 0) sb.append(",") ;
         sb.append(value[i]) ;
      }
      sb.append("]") ;
      return sb.toString() ;
   }
   
   public float getNumberValue() { return 0 ;}

   public String getTypeName() {     return "strings"; }
   
   /**
    * Unlike getStringValue, this joins the elements without brackets and returns an empty string,
    * not null, when the array is null; {"a","b"} gives "a,b".
    */
   public String toString () {
      if ( value == null) return "" ;
      StringBuilder sb = new StringBuilder() ;

      for ( int i = 0; i < value.length; i++ ) {
         if ( i > 0 ) sb.append(",") ;
         sb.append(value[i]) ;
      }
      return sb.toString() ;
   }

   public int size() { return value == null ? 0 : value.length ; }

   public boolean isEmpty() {  return size() == 0; }

   public byte[] toBytes() {
	      // Any failure while writing returns the encoding of a NULL value instead.
	      try{          
	    	  int count = size() ;
	          ByteArrayOutputStream out = new ByteArrayOutputStream() ;
	          TcpUtil.setbyte(out,(byte)44) ;
	          // The count is cast to short and read back masked with 0xFFFF, so up to 65535
	          // strings survive the round trip.
	          TcpUtil.setshort(out,(short)count) ;
	          for (int i=0;i < count;i++) {             
	             TcpUtil.setstring(out,value[i]) ;
	          }
	          return out.toByteArray() ;
	      }
	      catch (Exception e) { return new NULL().toBytes() ;}

   }

   public Object toDataObject() { return value ; }

   public int  compareTo      (TYPE o) {
      if( o == null) return 1 ;
      if ( this == o ) return 0 ;

      // Only another STRINGS is compared by content. LONG_STRINGS and other types are ordered by
      // the unsigned difference of their tags.
      if (o instanceof STRINGS)  {
    	  STRINGS ss = (STRINGS)o ;
          return compareTo(value,ss.value) ;
      }
      else
         return ( getType() & 0xFF ) - ( o.getType() & 0xFF ) ;
   }

   public boolean isString () {       return false ; }
   public boolean isNumber () {       return false ; }

   public int     hashCode      ()      {
      return value == null ? 0 : Arrays.hashCode(value) ;
   }

   public boolean equals ( Object o ) {
      if (o instanceof STRINGS )
         return equals(value,((STRINGS)o).value) ;
      else
         return false ;
   }

   public static TYPE toObject( TypeUtil o ) {
      int cnt =  ByteUtil.getshort (o.buf,o.offset)&0xFFFF ;
      o.offset+=2 ;
      String[] value = new String[cnt] ;

      for (int i=0;i < cnt;i++) {
         // The unsigned 2-byte length is read only to move the cursor. getstring receives the
         // prefix offset, and the cursor then moves past the prefix plus len bytes.
         int len =  ByteUtil.getshort (o.buf,o.offset)&0xFFFF ;
         value[i] =  ByteUtil.getstring(o.buf,o.offset) ;
         o.offset+=2+len ;
      }
      return new STRINGS(value) ;
   }

   public static TYPE toObject(byte[] buf,int offset) {
	   int cnt =  ByteUtil.getshort (buf,offset)&0xFFFF ;
	   offset+=2 ;
	   String[] value = new String[cnt] ;
	   
	   for (int i=0;i < cnt;i++) {
		  int len =  ByteUtil.getshort (buf,offset)&0xFFFF ;
	      value[i] =  ByteUtil.getstring(buf,offset) ;
	      offset+=2+len ;
	   }
	   return new STRINGS(value) ;
   }

   public static TYPE toObject(InputStream in) {
	   int cnt =  TcpUtil.getshort (in)&0xFFFF ;
	   String[] value = new String[cnt] ;
	   
	   for (int i=0;i < cnt;i++) {
	      value[i] =  TcpUtil.getstring(in) ;
	   }
	   return new STRINGS(value) ;
   }
   
   /**
    * Returns a new array of the given length whose slots stay null until set.
    */
   public STRINGA create(int len) { return new STRINGS(new String[len]);  }
   
   public TYPE indexOf(int idx) { return new STRING(value[idx]);  }
   
   public int length() { return value == null ? 0: value.length ; }

   public void set(int idx,String n)         {  value[idx] = n ; }
   
   public void set(int idx,TYPE n)         {  value[idx] = n.getStringValue() ; }
   
   public String stringValue (int idx) { return value[idx]; }
   public String get (int idx)             { return value[idx] ; }
   
   public boolean containValue(String target) {
		// Returns false for a null or empty array; otherwise it compares each element with
		// String.equals, so the match is exact and case-sensitive.
		if (value == null || value.length == 0) return false;
		
		for(String v : value) { if(v.equals(target)) { return true;} }
		
		return false;
	}

}


/* vim:set et sw=3 ts=3: */
