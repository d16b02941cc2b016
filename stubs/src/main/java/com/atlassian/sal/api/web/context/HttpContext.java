// Stand-in for the SAL API type com.atlassian.sal.api.web.context.HttpContext: only the members the plugin calls.
package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;

public interface HttpContext {
    HttpServletRequest getRequest();
}
