// Stand-in Jira: the authentication context; the logged-in user is the current request's user.
package host.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import host.web.RequestContext;

public class JiraAuthenticationContextImpl implements JiraAuthenticationContext {
    private final UserManager userManager;

    public JiraAuthenticationContextImpl(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return userManager.getUserByName(RequestContext.user());
    }
}
