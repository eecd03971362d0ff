package aries.runtime.tracer;

/**
 * 트랜잭션이 없는 스레드에서 읽고 쓰는 값이 버려지도록 대신 쓰이는 객체.
 */
public class DummyActiveObject {
	public static final ActiveObject INSTANCE = new ActiveObject(0, 0);

	private DummyActiveObject() {
	}
}
