package aries.base;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * javax/jakarta.servlet.http.HttpServletRequest 의 에이전트 쪽 모습.
 * 로딩되는 서블릿 요청 인터페이스가 이 인터페이스를 상속하도록 바뀌므로(HttpServletRequestVisitor),
 * 모든 요청 객체를 서블릿 API 없이 같은 이름과 시그니처로 호출할 수 있다.
 */
public interface HttpServletRequest {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    String getContentType();

    String getHeader(String name);

    Enumeration<String> getHeaderNames();

    String getMethod();

    String getParameter(String name);

    Enumeration<String> getParameterNames();

    String[] getParameterValues(String name);

    String getQueryString();

    String getRemoteAddr();

    String getRequestURI();

    void setCharacterEncoding(String encoding) throws UnsupportedEncodingException;
}
