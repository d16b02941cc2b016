// Stand-in for the Confluence API type com.atlassian.confluence.web.context.HttpContext: only the members the plugin calls.
package com.atlassian.confluence.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
