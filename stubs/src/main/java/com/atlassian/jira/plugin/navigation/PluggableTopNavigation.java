// Stand-in for the Jira API: a top-navigation module's class.
package com.atlassian.jira.plugin.navigation;

import javax.servlet.http.HttpServletRequest;

public interface PluggableTopNavigation {
    void init(TopNavigationModuleDescriptor descriptor);

    String getHtml(HttpServletRequest request);
}
