// Stand-in for the Jira API: the XSRF token generator.
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}
