package aries.runtime.recorder.method.autoprofiler;

/**
 * 샘플링한 스택의 메소드 하나와, 그 메소드가 연속된 샘플에서 살아 있던 시간.
 * 같은 클래스의 같은 메소드이면 같은 원소로 본다.
 */
public class MethodStackElement {
    public final String className;
    public final String methodName;
    public int liveTimeMillis;

    public MethodStackElement(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public void addLiveTimeMillis(int millis) {
        liveTimeMillis += millis;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodStackElement)) {
            return false;
        }
        final MethodStackElement other = (MethodStackElement) o;
        return className.equals(other.className) && methodName.equals(other.methodName);
    }

    @Override
    public int hashCode() {
        return className.hashCode() * 31 + methodName.hashCode();
    }

    @Override
    public String toString() {
        return className + "." + methodName;
    }
}
