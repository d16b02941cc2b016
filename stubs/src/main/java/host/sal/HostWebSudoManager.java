// Stand-in host: SAL's web sudo for pages. A request may run with web sudo when WebSudoFilter's
// rule passes, or when the user is no admin; otherwise the user is sent to the host's web sudo
// page, which asks for his password again and comes back.
package host.sal;

import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import host.HostData;
import host.Registry;
import host.web.RequestContext;
import host.web.WebSudoFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HostWebSudoManager implements WebSudoManager {
    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        // Web sudo guards an administrator's rights; anonymous users and non-admins have none to
        // guard and go on to the page's own permission check.
        String user = RequestContext.user();
        if (user != null && Registry.get(HostData.class).isAdmin(user) && !WebSudoFilter.hasSudo(request)) {
            throw new WebSudoSessionException("Web sudo required");
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String destination = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        try {
            response.sendRedirect(request.getContextPath() + "/secure/admin/WebSudoAuthenticate.jspa?webSudoDestination="
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
