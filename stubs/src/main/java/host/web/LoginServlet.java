// Stand-in host: the login form (os_username, os_password, os_destination) and logout. A login
// opens a session for the user and counts as a fresh password check for web sudo.
package host.web;

import host.Host;
import host.HostData;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;

public final class LoginServlet extends HttpServlet {
    static final String SESSION_SUDO = "host.websudo";

    private final transient Host host;

    LoginServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().equals("/logout")) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect(request.getContextPath() + "/login.jsp");
            return;
        }
        form(request, response, null);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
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
        host.loggedIn(user);
        String destination = request.getParameter("os_destination");
        response.sendRedirect(destination != null && destination.startsWith("/") && !destination.startsWith("//")
                ? destination : request.getContextPath() + "/");
    }

    private void form(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        String destination = request.getParameter("os_destination");
        response.getWriter().write("<!DOCTYPE html><html><head><title>Log in</title></head><body><h1>Log in</h1>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + request.getContextPath() + "/login.jsp\">"
                + "<label>Username <input name=\"os_username\"></label> <label>Password <input type=\"password\" name=\"os_password\"></label>"
                + "<input type=\"hidden\" name=\"os_destination\" value=\"" + (destination == null ? "" : escape(destination)) + "\">"
                + "<button type=\"submit\">Log in</button></form></body></html>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
