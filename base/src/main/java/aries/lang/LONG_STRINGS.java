/*
 * Holds a string array as the typed value with tag 45 and converts it to and from a wire form: a
 * tag byte, a 2-byte count, then each string behind a 4-byte byte-count prefix. toBytes builds the
 * form through TcpUtil in a ByteArrayOutputStream. The toObject variants read it back, starting
 * after the tag, from a TypeUtil cursor, from a byte array at an offset, or from a stream. The
 * STRINGA members give indexed access, and indexOf wraps each element as a LONG_STRING.
 */
package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/** Long string array type     
 *    1byte                    2byte          
 * --------------------------------------------------
 *   #45: LONG_STRINGS       [string count]
 * --------------------------------------------------
 *    4byte   [0|1|2|3....]
 * -----------------------------
 * [bytecnt]  [ssssssss...]
 * -----------------------------
 *  ....
 *      
 */
public class LONG_STRINGS extends STRINGA {
   public final String[] value;
   
   public              LONG_STRINGS () {this.value = new String[0] ;}
   public              LONG_STRINGS (String[] value) {this.value = value ;}
   public byte           getType   () {return 45;}    
   /**
    * Joins the elements inside brackets with commas and no spaces, so {"a","b"} gives "[a,b]"; a
    * null element shows as the text null.
    */
   public String getStringValue    () {
      if( value == null) return null ;
      StringBuilder sb = new StringBuilder() ;
      sb.append("[") ;
      for (int i = 0; i < value.length; i++) {
         if( i > 0)
            sb.append(",") ;
         sb.append(value[i]) ;
      }
      sb.append("]") ;
      return sb.toString() ;
   }

   public float     getNumberValue () { return 0 ;}
   public String              getTypeName ()  { return "long_strings"; }

   public String toString () { return getStringValue() ; }


   public int size() { return value == null ? 0:value.length ; }

   public byte[] toBytes() {
      // If writing fails, the catch returns the encoding of a NULL value rather than a partial
      // array.
      try{          
         int count = size() ;
         ByteArrayOutputStream out = new ByteArrayOutputStream() ;
         TcpUtil.setbyte(out,(byte)45) ;
         // The count is cast to short and read back masked with 0xFFFF, so counts up to 65535
         // survive the round trip.
         TcpUtil.setshort(out,(short)count) ;
         for (int i=0;i < count;i++) {             
             TcpUtil.setlongstring(out,value[i]) ;
         }
         return out.toByteArray() ;
      }
      catch (Exception e) { return new NULL().toBytes() ;}
   }

   public Object toDataObject() { return value ; }

   public int  compareTo      (TYPE o) {
      if( o == null) return 1 ;
      if ( this == o ) return 0 ;

      // Only another LONG_STRINGS is compared by content. Other types, STRINGS included, are
      // ordered by the unsigned difference of their tags, so 45 ranks above 44.
      if (o instanceof LONG_STRINGS)  {
         LONG_STRINGS ss = (LONG_STRINGS)o ;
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
      if (o instanceof LONG_STRINGS )
         return equals(value,((LONG_STRINGS)o).value) ;
      else
         return false ;
   }

   public static TYPE toObject( TypeUtil o ) {
      int cnt =  ByteUtil.getshort (o.buf,o.offset)&0xFFFF ;
      o.offset+=2 ;
      String[] value = new String[cnt] ;

      for (int i=0;i < cnt;i++) {
         // The 4-byte length is read here only to move the cursor. getlongstring is given the
         // offset of that prefix, and the cursor then skips the prefix plus len bytes.
         int len =  ByteUtil.getint (o.buf,o.offset);
         value[i] =  ByteUtil.getlongstring(o.buf,o.offset) ;
         o.offset+=4+len ;
      }
      return new LONG_STRINGS(value) ;
   }

   public static TYPE toObject(byte[] buf,int offset) {
	   int cnt =  ByteUtil.getshort (buf,offset)&0xFFFF ;
	   offset+=2 ;
	   String[] value = new String[cnt] ;
	   
	   for (int i=0;i < cnt;i++) {
		   int len =  ByteUtil.getint (buf,offset);
		   value[i] =  ByteUtil.getlongstring(buf,offset) ;
		   offset+=4+len ;
	   }
	   return new LONG_STRINGS(value) ;	   
   }

   public static TYPE toObject(InputStream in) {
	   int cnt =  TcpUtil.getshort (in)&0xFFFF ;
	   String[] value = new String[cnt] ;	   
	   for (int i=0;i < cnt;i++) {
		   value[i] =  TcpUtil.getlongstring(in) ;
	   }
	   return new LONG_STRINGS(value) ;	   
   }
   
	/**
	 * Returns a new array of the given length whose slots stay null until set.
	 */
	public STRINGA create(int len) {
		return new LONG_STRINGS(new String[len]);
	}
   
	public TYPE indexOf(int idx) {
		return new LONG_STRING(value[idx]);
	}
   
   public int length() { return value == null ? 0: value.length ; }

   public void set(int idx,String n)         {  value[idx] = n ; }
   
   /**
    * Stores only the string form of the value, so n must not be null.
    */
   public void set(int idx,TYPE n)         {  value[idx] = n.getStringValue() ; }
   

	public String stringValue(int idx) {
		return value[idx];
	}

	public String get(int idx) {
		return value[idx];
	}

   

}


/* vim:set et sw=3 ts=3: */
