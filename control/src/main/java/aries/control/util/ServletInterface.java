/*
 * Recognises the servlet request and response interface names under both the javax and the jakarta
 * package by exact string match, so subtypes are not recognised.
 */
package aries.control.util;

public class ServletInterface {
    private static final String HTTP_SERVLET_REQUEST = "javax.servlet.http.HttpServletRequest";
    private static final String HTTP_SERVLET_RESPONSE = "javax.servlet.http.HttpServletResponse";

    private static final String JAKARTA_HTTP_SERVLET_REQUEST = "jakarta.servlet.http.HttpServletRequest";
    private static final String JAKARTA_HTTP_SERVLET_RESPONSE = "jakarta.servlet.http.HttpServletResponse";

    private ServletInterface() {
    }

    /**
     * A null name gives false, because equals is called on the constant.
     */
    public static boolean isServletRequest(String name) {
        return HTTP_SERVLET_REQUEST.equals(name)
                || JAKARTA_HTTP_SERVLET_REQUEST.equals(name);
    }

    public static boolean isServletResponse(String name) {
        return HTTP_SERVLET_RESPONSE.equals(name)
                || JAKARTA_HTTP_SERVLET_RESPONSE.equals(name);
    }

    public static boolean isServletInterface(String name) {
        return isServletRequest(name) || isServletResponse(name);
    }
}
