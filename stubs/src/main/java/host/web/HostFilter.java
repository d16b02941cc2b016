// Stand-in host: the authentication filter. A user is known by HTTP Basic credentials or by the
// session the login form opened (users and passwords from the host data file); anonymous requests
// pass. The request, which then names its user, the response and the user are put where the
// product APIs read them.
package host.web;

import host.Host;
import host.HostData;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

public final class HostFilter implements Filter {
    static final String SESSION_USER = "host.user";
    /** Request attribute set when the caller proved his password with this very request. */
    static final String PASSWORD_GIVEN = "host.passwordGiven";

    private final Host host;

    HostFilter(Host host) {
        this.host = host;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String user = null;
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            HostData.User known = authenticate(host.data, credentials[0], credentials.length > 1 ? credentials[1] : "");
            if (known == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            user = known.name;
            request.setAttribute(PASSWORD_GIVEN, Boolean.TRUE);
        } else {
            HttpSession session = request.getSession(false);
            user = session == null ? null : (String) session.getAttribute(SESSION_USER);
        }
        String name = user;
        request = new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return name;
            }

            @Override
            public Principal getUserPrincipal() {
                return name == null ? null : () -> name;
            }
        };
        RequestContext.set(request, response, user);
        try {
            chain.doFilter(request, response);
        } finally {
            RequestContext.clear();
        }
    }

    /** The active user with this name and password, or null. */
    static HostData.User authenticate(HostData data, String name, String password) {
        HostData.User user = data.user(name);
        return user != null && user.active && password.equals(user.password) ? user : null;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
