/*
 * Creates a view of length bytes of another ImmutableByteArray starting at offset, shifting every
 * index by offset and reading through to the original.
 */
package aries.util;

public class SubImmutableByteArray{
	private SubImmutableByteArray(){
	}

	public static ImmutableByteArray createWrapped(final ImmutableByteArray original, final int offset, final int length){
		return new ImmutableByteArray(){

			public byte get(int index){

				return original.get(offset + index);
			}

			public int length(){

				return length;
			}

			// Example: with offset 2, iterate(0, 3, v) passes the range 2 to 5 to the original.
			public void iterate(final int start, final int end, final ByteArrayVisitor visitor){

				original.iterate(
					offset + start,
					offset + end,
					visitor
				);
			}
			
			public String toString(){
				
				return ImmutableByteArrayToString.toStringV2(this);
			}
		};
	}
}
