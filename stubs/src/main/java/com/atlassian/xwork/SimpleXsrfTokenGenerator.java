// Stand-in for the xwork API type com.atlassian.xwork.SimpleXsrfTokenGenerator: only the members the plugin calls.
package com.atlassian.xwork;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SimpleXsrfTokenGenerator {
    private static final String SESSION_ATTRIBUTE = "atlassian.xsrf.token";

    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                token = UUID.randomUUID().toString();
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return (String) token;
        }
    }

    public boolean validateToken(HttpServletRequest request, String token) {
        HttpSession session = request.getSession(false);
        return token != null && session != null && token.equals(session.getAttribute(SESSION_ATTRIBUTE));
    }
}
