/*
 * Checks that the browser sent the announcer token cookie. Without it a warning page is shown.
 * With it, the user is redirected to redirectURL when that is a path on this site, and to the root
 * otherwise.
 */
package com.norsabex.servlets;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieVerificationServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private static final Logger logger = LoggerFactory.getLogger(CookieVerificationServlet.class);

    public CookieVerificationServlet(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getCookieValue returns an empty string, not null, when there are no cookies or none
        // matches, so the empty check covers both.
        String token = getCookieValue("wit-announce-token", req);
        if (token == null || token.isEmpty()) {
            // present the user with a notice that they need to accept the token cookie
            logger.warn("User did not accept the token cookie");
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("context", req.getContextPath());
            render("/templates/cookie-warning.vm", context, resp);
        }
        else {
            // redirect to the requested location
            String location = req.getParameter("redirectURL");
            // A missing redirectURL becomes "", which isLocalPath accepts.
            if (location == null || location.isEmpty()) {
                location = "";
            }

            logger.debug("Redirecting to " + location);
            // locations that are not a path on this site fall back to the root
            resp.sendRedirect(isLocalPath(location) ? location : "/");
        }
    }

    /**
     * Rejects any "//" or backslash, then scans only up to the first '/', '?' or '#'. A ':' before
     * that point, as in "http:x", fails, and so does a control character. Whitespace fails only at
     * index 0, since && binds tighter than ||. "/browse/ABC-1" and "" pass.
     */
    private static boolean isLocalPath(String location) {
        if (location.contains("//") || location.contains("\\")) {
            return false;
        }
        for (int i = 0; i < location.length(); i++) {
            char c = location.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c) && i == 0) {
                return false;
            }
            if (c == '/' || c == '?' || c == '#') {
                break;
            }
            if (c == ':') {
                return false;
            }
        }
        return true;
    }

    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }

    private String getCookieValue(String name, HttpServletRequest request) {
        if (request.getCookies() == null) {
            return "";
        }

        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }

        return "";
    }
}
