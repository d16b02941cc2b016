// Stand-in for the SAL API type com.atlassian.sal.api.xsrf.XsrfTokenAccessor: only the members the plugin calls.
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface XsrfTokenAccessor {
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
