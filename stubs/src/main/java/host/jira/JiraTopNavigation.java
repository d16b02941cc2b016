// Stand-in host: Jira's top navigation module descriptor, giving the top navigation its context
// (the current user, and a helper carrying the project of the page).
package host.jira;

import com.atlassian.jira.plugin.navigation.TopNavigationModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import host.Host;
import host.HostData;
import host.Registry;
import host.web.RequestContext;

import javax.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Map;

public final class JiraTopNavigation implements TopNavigationModuleDescriptor {
    private final Host host;

    public JiraTopNavigation(Host host) {
        this.host = host;
    }

    @Override
    public Map<String, Object> getTopNavigationContext(HttpServletRequest request, Map<String, Object> startingParams) {
        Map<String, Object> context = new HashMap<>(startingParams == null ? Map.of() : startingParams);
        String path = request.getServletPath();
        addContext(context, request.getParameter("projectKey") != null ? request.getParameter("projectKey")
                : path.startsWith("/browse/") ? path.substring("/browse/".length()).split("-")[0] : null);
        return context;
    }

    /** Jira's web fragment context: the current user and the helper with the project, if any. */
    public static void addContext(Map<String, Object> context, String projectKey) {
        HostData data = Registry.get(HostData.class);
        HostData.User user = data.user(RequestContext.user());
        HostData.Project project = data.project(projectKey);
        context.put("currentUser", user == null ? null : JiraUser.of(user));
        context.put("user", context.get("currentUser"));
        JiraHelper helper = new JiraHelper(project == null ? null : JiraProject.of(project));
        context.put("jiraHelperWithProject", helper);
        context.put("helper", helper);
    }
}
