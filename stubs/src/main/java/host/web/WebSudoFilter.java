// Stand-in host: the REST web sudo check. A resource or method marked @WebSudoRequired (and not
// @WebSudoNotRequired) runs only for a site admin who gave his password in this request (HTTP
// Basic) or logged in through the form within the last ten minutes.
package host.web;

import com.atlassian.sal.api.websudo.WebSudoNotRequired;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import host.Registry;
import host.HostData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import java.lang.reflect.Method;

public final class WebSudoFilter implements ContainerRequestFilter {
    static final long SUDO_MILLIS = 10 * 60 * 1000L;

    @Context
    private ResourceInfo resource;

    @Override
    public void filter(ContainerRequestContext request) {
        Method method = resource.getResourceMethod();
        Class<?> type = resource.getResourceClass();
        if (method == null || method.isAnnotationPresent(WebSudoNotRequired.class)
                || !(method.isAnnotationPresent(WebSudoRequired.class) || type.isAnnotationPresent(WebSudoRequired.class))
                || type.isAnnotationPresent(WebSudoNotRequired.class) && !method.isAnnotationPresent(WebSudoRequired.class)) {
            return;
        }
        if (!hasSudo(RequestContext.request())) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("Web sudo required").build());
        }
    }

    /** Whether the current user may pass a web sudo check. */
    public static boolean hasSudo(HttpServletRequest request) {
        String user = RequestContext.user();
        if (request == null || user == null || !Registry.get(HostData.class).isAdmin(user)) {
            return false;
        }
        if (request.getAttribute(HostFilter.PASSWORD_GIVEN) != null) {
            return true;
        }
        HttpSession session = request.getSession(false);
        Object since = session == null ? null : session.getAttribute(LoginServlet.SESSION_SUDO);
        return since instanceof Long && System.currentTimeMillis() - (Long) since < SUDO_MILLIS;
    }
}
