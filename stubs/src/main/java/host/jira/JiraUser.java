// Stand-in Jira: a user of the host data seen through the Jira API (ApplicationUser).
package host.jira;

import com.atlassian.jira.user.ApplicationUser;
import host.HostData;

public final class JiraUser implements ApplicationUser {
    private final HostData.User user;

    private JiraUser(HostData.User user) {
        this.user = user;
    }

    /** The Jira view of this host user, or null for no user. */
    public static JiraUser of(HostData.User user) {
        return user == null ? null : new JiraUser(user);
    }

    @Override
    public String getKey() {
        return user.key();
    }

    @Override
    public String getName() {
        return user.name;
    }

    @Override
    public String getUsername() {
        return user.name;
    }

    @Override
    public String getEmailAddress() {
        return user.email;
    }

    @Override
    public String getDisplayName() {
        return user.fullName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraUser && ((JiraUser) o).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return user.name;
    }
}
