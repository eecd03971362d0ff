package aries.runtime.tracer;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;

/**
 * 서비스 시작 시 만들어져 종료/거부 호출에 넘겨지는 상태 객체.
 * type: 0 일반 서비스, 1 HTTP 서비스, 2 front 측정 요청, 3 재귀 호출 한도 초과, 4 reactive, 5 batch, 6 async
 */
public interface ServiceContext {

    int getType();

    void setType(int type);

    ActiveObject getActiveObject();

    void setActiveObject(ActiveObject activeObject);

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    String getDescriptor();

    Parameter getParameter();
}
