/*
 * Builds an int hash of a stack frame from its class, method, file and line, combined in the usual
 * multiply-by-31 pattern, with null parts counting as 0.
 */
package aries.base.sampler;

/**
 * StackTraceElement의 hashcode생성 메소드.
 */
public class StackTraceElementToHashCode {
    private StackTraceElementToHashCode() {

    }

    public static int hashCode(StackTraceElement stackTraceElement) {
        return hashCode(stackTraceElement.getClassName(),
                stackTraceElement.getMethodName(),
                stackTraceElement.getFileName(),
                stackTraceElement.getLineNumber());
    }

    static int hashCode(String className, String methodName, String fileName, int lineNumber) {
        int result = 31 * nullSafeHashCode(className) + nullSafeHashCode(methodName);
        result = 31 * result + nullSafeHashCode(fileName);
        result = 31 * result + lineNumber;
        return result;
    }

    private static int nullSafeHashCode(Object o) {
        return (o != null ? o.hashCode() : 0);
    }
}
