// Stand-in for the Jira API: the descriptor of a top-navigation module; gives the default context.
package com.atlassian.jira.plugin.navigation;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface TopNavigationModuleDescriptor {
    Map<String, Object> getTopNavigationContext(HttpServletRequest request, Map<String, Object> startingParams);
}
