/*
 * Wraps a byte array as the typed value with tag 35 and converts it to and from a wire form of one
 * tag byte, a 4-byte length and the raw bytes. toBytes writes the whole form, while each toObject
 * variant starts after the tag, at the length field, reading from a TypeUtil cursor, a byte array
 * or a stream.
 */
package aries.lang;

import aries.util.ByteUtil;
import aries.util.CharSet;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

/** Long custom type for byte[]
 *   
    1byte    4byte    [0|1|2|3....]
  ---------------------------------
   #35   [array size]   [bbbbb.....]
  ---------------------------------

  1+4+array_size
   
   
 *
 */
public class LONG_BYTES extends TYPE {
   /**
    * toDataObject returns this same array, so callers share it and can change it.
    */
   public final byte[] value ;
   
   public LONG_BYTES () { 
	   this.value =new byte[0] ; 
   }
   
   public LONG_BYTES (int len)    { 
	   this.value =new byte[len] ; 
   }
   
   public LONG_BYTES (byte[] value) { 
	   this.value =value ; 
   }
   
   public byte getType () { return  35; }
   
   public void set (int i, byte v) { this.value[i] =v ; }
   public byte  get (int i)        { return this.value[i] ; } 
   
   public String getTypeName () { return "bytes" ; }
   
   public String toString () {
	   return "byte[]" ;
   }

   public float getNumberValue () { return 0 ;}

   /**
    * Decodes the bytes as text through CharSet, and returns null instead of throwing when decoding
    * fails.
    */
   public String getStringValue () {
      if ( value == null )
         return null ;
      else
         try
         { return CharSet.getString(value) ; }
         catch ( Exception e ) { return null ; }
   }
   
   /** to bytes.     */
   public byte[] toBytes() {
      // Example: a 3-byte value gives an 8-byte result, with the tag at 0, the length 3 in bytes 1
      // to 4 and the data in bytes 5 to 7.
      byte[] b = new byte[1+4+value.length] ;
      b[0] = 35 ;
      ByteUtil.setint(b,1,value.length) ;
      ByteUtil.setbytes(b,5,value) ;
      return b ;
   }

   public static byte[] toBytes(byte[] value)    { 
      byte[] b = new byte[1+4+value.length] ;
      b[0] = 35 ;
      ByteUtil.setint(b,1,value.length) ;
      ByteUtil.setbytes(b,5,value) ;
      return b ;
   }


   public Object toDataObject() { return value ; }

   public int compareTo(TYPE o) {
      if( o == null) return 1 ;
      if ( this == o ) return 0 ;
      // Byte-array types with tags 33, 35 and 36 are compared by content through the inherited
      // array comparison; any other type is ordered by the unsigned difference of the tags.
      switch ( o.getType() ) {
      case 33:
         return compareTo(value,((BYTES)o).value) ;
      case 35:
         return compareTo(value,((LONG_BYTES)o).value) ;
      case 36:
         return compareTo(value,((TINY_BYTES)o).value) ;
      default:
         return ( getType() & 0xFF ) - ( o.getType() & 0xFF ) ;
      }
   }

   public boolean isString() {       return false ; }

   public boolean isNumber() {       return false ; }

   public int hashCode() {
      return value == null ? 0 : Arrays.hashCode(value) ;
   }

   public boolean equals ( Object o ) {
      if (o instanceof LONG_BYTES )
         return equals(value,((LONG_BYTES)o).value) ;
      else
         return false ;
   }

   public static TYPE toObject ( TypeUtil o ) {
      // The cursor must point at the length field, past the tag. It then moves by 4 plus the
      // length so the next value can be read.
      int len =  ByteUtil.getint (o.buf,o.offset);
      TYPE type = new LONG_BYTES (ByteUtil.getbytes(o.buf,o.offset+4,len)) ;
      o.offset+=4+len ;
      return type ;
   }

   public static TYPE toObject(byte[] buf,int offset) {
	   int len =  ByteUtil.getint (buf,offset);
	   return new LONG_BYTES (ByteUtil.getbytes(buf,offset+4,len)) ;
   }

   public static TYPE toObject(InputStream in) {
	   int len = TcpUtil.getint(in) ;
	   return new LONG_BYTES (TcpUtil.getbytes(in,len)) ;
   }

}


/* vim:set et sw=3 ts=3: */
