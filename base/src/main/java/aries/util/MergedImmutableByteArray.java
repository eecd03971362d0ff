package aries.util;

public class MergedImmutableByteArray {
	private MergedImmutableByteArray() {

	}

	/**
	 * A two-part view over left and right with no copying. With left length 3, index 4 reads
	 * right.get(1).
	 */
	public static ImmutableByteArray create(final ImmutableByteArray left, final ImmutableByteArray right) {
		final int mid = left.length();
		final int length = left.length() + right.length();

		if (length == 0) {
			return EmptyImmutableByteArray.INSTANCE;
		}

		return new ImmutableByteArray() {
			@Override
			public byte get(int index) {
				return index < mid ? left.get(index) : right.get(index - mid);
			}

			@Override
			public int length() {
				return length;
			}

			@Override
			public void iterate(int start, int end, ByteArrayVisitor visitor) {
				// Splits the range at mid. For mid 3, start 1 and end 5, left gets 1..3 and right
				// gets 0..2; a range wholly on one side gives the other side an empty range.
				left.iterate(Math.min(start, mid), Math.min(end, mid), visitor);
				right.iterate(Math.max(0, start - mid), Math.max(0, end - mid), visitor);
			}

			@Override
			public String toString() {
				return ImmutableByteArrayToString.toStringV2(this);
			}
		};
	}

	public static ImmutableByteArray create(ImmutableByteArray... args) {
		return wrap(ImmutableListUsingArray.wrap(args));
	}

	public static ImmutableByteArray wrap(final ImmutableList<ImmutableByteArray> args) {
		return new ImmutableByteArray() {
			int length = 0;
			final int originalListLength = args.getCount();
			final int[] startIndex = new int[originalListLength];
			{
				for (int i = 0; i < originalListLength; i++) {
					// Prefix offsets are fixed at construction, e.g. lengths 2, 0, 3 give
					// startIndex 0, 2, 2; part lengths must not change later.
					startIndex[i] = length;
					length += args.getItem(i).length();
				}
			}

			@Override
			public byte get(int index) {
				final int arrayIndex = findArrayIndex(index);
				return args.getItem(arrayIndex).get(index - startIndex[arrayIndex]);
			}

			// binary search for the last part whose start index is <= index
			private int findArrayIndex(int index) {
				int start = 0;
				int end = args.getCount();
				while ((end - start) > 1) {
					int mid = (start + end) / 2;
					if (index < startIndex[mid]) {
						end = mid;
					} else {
						start = mid;
					}
				}
				return start;
			}

			@Override
			public int length() {
				return this.length;
			}

			@Override
			public void iterate(int start, int end, ByteArrayVisitor visitor) {
				if (start < end) {
					final int first = findArrayIndex(start);
					final int last = findArrayIndex(end - 1);

					for (int i = first; i <= last; i++) {
						// Clamps the range into each part's own coordinates; only the first and
						// last parts are partially visited.
						args.getItem(i).iterate(Math.max(0, start - startIndex[i]),
								Math.min(args.getItem(i).length(), end - startIndex[i]), visitor);
					}
				}
			}

			@Override
			public String toString() {
				return ImmutableByteArrayToString.toStringV2(this);
			}
		};
	}

}
