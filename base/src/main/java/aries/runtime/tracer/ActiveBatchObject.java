package aries.runtime.tracer;

import aries.lang.profile.PiBatch;

/**
 * 트랜잭션 안에서 수행된 배치 스텝의 상태와 합계.
 */
public final class ActiveBatchObject {
	public boolean started = false;
	public PiBatch profile = null;
	public String naming = null;
	public int count = 0;
	public long time = 0;
}
