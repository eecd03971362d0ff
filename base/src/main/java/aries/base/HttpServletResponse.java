package aries.base;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * javax/jakarta.servlet.http.HttpServletResponse 의 에이전트 쪽 모습.
 * 로딩되는 서블릿 응답 인터페이스가 이 인터페이스를 상속하도록 바뀐다(HttpServletResponseVisitor).
 */
public interface HttpServletResponse {

    void addHeader(String name, String value);

    PrintWriter getWriter() throws IOException;

    boolean isCommitted();

    void sendRedirect(String location) throws IOException;

    void setCharacterEncoding(String encoding);
}
