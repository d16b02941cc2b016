// Stand-in Jira: the user manager (com.atlassian.jira.user.util.UserManager) over the host data.
package host.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import host.HostData;

public class UserManagerImpl implements UserManager {
    private final HostData data;

    public UserManagerImpl(HostData data) {
        this.data = data;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return JiraUser.of(data.user(userName));
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return JiraUser.of(data.userByKey(userKey));
    }
}
