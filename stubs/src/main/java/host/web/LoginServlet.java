// Stand-in host: the login form (os_username, os_password, os_destination), logout (the product's
// logout handlers run before the session ends), and the web sudo form (webSudoPassword,
// webSudoDestination). A login opens a session for the user and counts as a fresh password check
// for web sudo; a logged-in user who opens the login form goes on to its destination.
package host.web;

import host.Host;
import host.HostData;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class LoginServlet extends HttpServlet {
    static final String SESSION_SUDO = "host.websudo";
    static final String WEB_SUDO = "/secure/admin/WebSudoAuthenticate.jspa";

    private final transient Host host;

    LoginServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().equals("/logout")) {
            if (RequestContext.user() != null) {
                host.loggedOut(host.data.user(RequestContext.user()), request, response);
            }
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect(request.getContextPath() + "/login.jsp");
            return;
        }
        if (request.getServletPath().equals(WEB_SUDO)) {
            sudoForm(request, response, null);
            return;
        }
        if (RequestContext.user() != null && request.getParameter("os_destination") != null) {
            response.sendRedirect(local(request, request.getParameter("os_destination")));
            return;
        }
        form(request, response, null);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().equals(WEB_SUDO)) {
            String user = RequestContext.user();
            if (user == null || !host.data.isAdmin(user)
                    || HostFilter.authenticate(host.data, user, String.valueOf(request.getParameter("webSudoPassword"))) == null) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                sudoForm(request, response, "Only an administrator may confirm, with his own password.");
                return;
            }
            request.getSession(true).setAttribute(SESSION_SUDO, System.currentTimeMillis());
            response.sendRedirect(local(request, request.getParameter("webSudoDestination")));
            return;
        }
        HostData.User user = HostFilter.authenticate(host.data, String.valueOf(request.getParameter("os_username")),
                String.valueOf(request.getParameter("os_password")));
        if (user == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            form(request, response, "Sorry, your username and password are incorrect.");
            return;
        }
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        HttpSession session = request.getSession(true);
        session.setAttribute(HostFilter.SESSION_USER, user.name);
        session.setAttribute(SESSION_SUDO, System.currentTimeMillis());
        RequestContext.set(request, response, user.name);
        if (host.loggedIn(user)) {
            return;
        }
        response.sendRedirect(local(request, request.getParameter("os_destination")));
    }

    private static String local(HttpServletRequest request, String destination) {
        return destination != null && destination.startsWith("/") && !destination.startsWith("//") ? destination : request.getContextPath() + "/";
    }

    private void sudoForm(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        String destination = request.getParameter("webSudoDestination");
        response.getWriter().write("<!DOCTYPE html><html><head><title>Administrator access</title></head><body><h1>Administrator access</h1>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + request.getContextPath() + WEB_SUDO + "\">"
                + "<label>Password <input type=\"password\" name=\"webSudoPassword\"></label>"
                + "<input type=\"hidden\" name=\"webSudoDestination\" value=\"" + (destination == null ? "" : escape(destination)) + "\">"
                + "<button type=\"submit\">Confirm</button></form></body></html>");
    }

    private void form(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        String destination = request.getParameter("os_destination");
        response.getWriter().write("<!DOCTYPE html><html><head><title>Log in</title></head><body><h1>Log in</h1>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + request.getContextPath() + "/login.jsp"
                + (destination == null ? "" : "?os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8)) + "\">"
                + "<label>Username <input name=\"os_username\"></label> <label>Password <input type=\"password\" name=\"os_password\"></label>"
                + "<button type=\"submit\">Log in</button></form></body></html>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
