/*
 * Slices stack-trace arrays taken from a thread or a throwable and renders them as text, one
 * element per line using the platform line separator. Every slicing path ends in removeStack,
 * which copies the range [from, to) after clamping "to" to the array length. Capture failures in
 * the thread variants yield an empty array. The string helpers return null or an empty string when
 * there is no input.
 */
package aries.base;

import aries.util.SystemProperty;

public class ThreadStack {
	private ThreadStack() {
	}

	public static String getStackTraceToString(final Thread thread, final int fromRemoveIndex) {
		return ThreadStack.toString(ThreadStack.getStack(thread, fromRemoveIndex));
	}

	/**
	 * A null thread gives null here. getStackTraceToString gives an empty string instead, because
	 * getStack catches its NullPointerException.
	 */
	public static String getStackTraceToStringOrNull(Thread thread, final int fromRemoveIndex, final int toRemoveIndex) {
		if (thread != null) {
			return ThreadStack.toString(ThreadStack.getStack(thread, fromRemoveIndex, toRemoveIndex));
		}
		return null;
	}

	public static StackTraceElement[] getStack(final Thread thread, final int fromRemoveIndex) {
		try {
			final StackTraceElement[] stack = thread.getStackTrace();
			// An offset of 0 returns the captured array itself, without copying.
			if (fromRemoveIndex == 0) {
				return stack;
			}
			return ThreadStack.removeFirstStack(stack, fromRemoveIndex);
		} catch (Exception ignore) {
			return new StackTraceElement[0];
		}
	}

	public static StackTraceElement[] getStack(final Thread thread, final int fromRemoveIndex, final int toRemoveIndex) {
		try {
			final StackTraceElement[] stack = thread.getStackTrace();
			return ThreadStack.removeStack(stack, fromRemoveIndex, toRemoveIndex);
		} catch (Exception ignore) {
			return new StackTraceElement[0];
		}
	}

	/**
	 * The extra 1 drops this method's own frame, because the Throwable is created here;
	 * getStack(3) therefore drops the four innermost frames.
	 */
	public static StackTraceElement[] getStack(final int removeLast) {
		return ThreadStack.getStack(new Throwable(), 1 + removeLast);
	}

	public static StackTraceElement[] getStack(final Throwable throwable, final int fromRemoveIndex) {
		return ThreadStack.getStack(throwable, fromRemoveIndex, throwable.getStackTrace().length);
	}

	/**
	 * If the first slice throws, it is retried starting one frame later; an exception from the
	 * retry propagates.
	 */
	public static StackTraceElement[] getStack(final Throwable throwable, final int fromRemoveIndex, final int toRemoveIndex) {
		try {
			return ThreadStack.removeStack(throwable.getStackTrace(), fromRemoveIndex, toRemoveIndex);
		} catch (Exception ignore) {
			return ThreadStack.removeStack(throwable.getStackTrace(), 1 + fromRemoveIndex, toRemoveIndex);
		}
	}


	public static StackTraceElement[] removeFirstStack(final StackTraceElement[] beforeStack, final int removeFromHAirCount) {
		return removeStack(beforeStack, removeFromHAirCount, beforeStack.length);
	}

	public static StackTraceElement[] removeLastStack(final StackTraceElement[] beforeStack, final int afterRemove) {
		return removeStack(beforeStack, 0, beforeStack.length - afterRemove);
	}

	/**
	 * Example: for 10 elements, from 2 and to 5 copy elements 2, 3 and 4. A "to" of 12 is first
	 * clamped to 10, giving elements 2 through 9.
	 */
	public static StackTraceElement[] removeStack(final StackTraceElement[] beforeStack, final int fromRemoveIndex, int toRemoveIndex) {
		if (beforeStack == null) {
			return new StackTraceElement[0];
		}
		if (beforeStack.length - toRemoveIndex < 0) {
			toRemoveIndex = beforeStack.length;
		}
		if ((beforeStack.length - fromRemoveIndex) >= (toRemoveIndex - fromRemoveIndex)) {
			final StackTraceElement[] newStack = new StackTraceElement[toRemoveIndex - fromRemoveIndex];
			System.arraycopy(beforeStack, fromRemoveIndex, newStack, 0, newStack.length);
			return newStack;
		} else {
			return beforeStack;
		}
	}

	public static String getStackTraceOrNull(final Throwable throwable, final int fromRemoveIndex, int toRemoveIndex) {
		if (throwable != null) {
			return ThreadStack.stackTraceToString(getStack(throwable, fromRemoveIndex, toRemoveIndex));
		}
		return null;
	}

	public static String getStackTrace(final Throwable throwable) {
		if (throwable != null) {
			return ThreadStack.stackTraceToString(throwable.getStackTrace());
		}
		return null;
	}

	/**
	 * Each element's text is followed by the separator, so the result ends with a trailing
	 * separator.
	 */
	private static String stackTraceToString(final StackTraceElement[] stackTrace) {
		if (stackTrace != null) {
			final StringBuilder result = new StringBuilder();
			for (final StackTraceElement aStackTrace : stackTrace) {
				result.append(aStackTrace.toString()).append(SystemProperty.LINE_SEPARATOR);
			}
			return result.toString();
		}
		return null;
	}

	public static String toString(final StackTraceElement[] stackTrace) {
		final String convertString = ThreadStack.stackTraceToString(stackTrace);
		if (convertString != null) {
			return convertString;
		}
		return "";
	}
}
