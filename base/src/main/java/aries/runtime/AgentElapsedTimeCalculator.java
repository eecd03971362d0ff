package aries.runtime;

import aries.util.ElapsedTimeCalculator;

/**
 * 런타임 모듈이 트랜잭션 시작 시점을 표시할 때 쓰는 경과 시간 계산기.
 */
public class AgentElapsedTimeCalculator {

    public static final ElapsedTimeCalculator INSTANCE = new ElapsedTimeCalculator(RuntimeModuleScheduler.INSTANCE,
            RuntimeModuleExecutors.ELAPSED_TIME_CALCULATOR);

    private AgentElapsedTimeCalculator() {
    }
}
