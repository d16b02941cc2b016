// Stand-in host: the request, response and user of the HTTP call the current thread serves,
// where the product APIs (ExecutingHttpRequest, HttpContext, ...) read them.
package host.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RequestContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();
    private static final ThreadLocal<String> USER = new ThreadLocal<>();

    private RequestContext() {
    }

    public static HttpServletRequest request() {
        return REQUEST.get();
    }

    public static HttpServletResponse response() {
        return RESPONSE.get();
    }

    /** The name of the logged-in user, or null for an anonymous caller or a job. */
    public static String user() {
        return USER.get();
    }

    public static void set(HttpServletRequest request, HttpServletResponse response, String user) {
        REQUEST.set(request);
        RESPONSE.set(response);
        USER.set(user);
    }

    public static void clear() {
        REQUEST.remove();
        RESPONSE.remove();
        USER.remove();
    }
}
