/*
 * Keeps one random token per HTTP session under TOKEN_SESSION_KEY, creating it on the first call
 * and reusing it afterwards. validateToken accepts a submitted value only when it equals that
 * stored token.
 */
package com.norsabex.bbserver;

import com.atlassian.security.random.DefaultSecureTokenGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class BitBucketTokenGenerator
{

    public static final String TOKEN_SESSION_KEY = "atlassian.xsrf.token";

    public static String generateToken(HttpServletRequest request)
    {
        HttpSession session = request.getSession();

        String token = (String)session.getAttribute(TOKEN_SESSION_KEY);
        if (token == null)
        {
            token = createToken();
            session.setAttribute(TOKEN_SESSION_KEY, token);
        }

        return token;
    }

    public static boolean validateToken(HttpServletRequest request, String token)
    {
        // getSession(true) creates a session when none exists, and such a session holds no token
        // yet, so validation returns false.
        Object sessionToken = request.getSession(true).getAttribute(TOKEN_SESSION_KEY);
        return (token != null && token.equals(sessionToken));
    }

    private static String createToken()
    {
        return DefaultSecureTokenGenerator.getInstance().generateToken();

    }
}
