// Stand-in Confluence: the user accessor, atlassian-user's user manager and the login manager over
// the host data. A login through the host records its date; the login before it is the user's
// previous successful login (before any login in this run, the data's lastLogin).
package host.confluence;

import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import host.HostData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfluenceUsers implements UserAccessor, UserManager, LoginManager {
    private final HostData data;
    /** User name to the date of his login before the latest one, for the users who logged in in this run. */
    private final Map<String, Date> previousLogins = Collections.synchronizedMap(new HashMap<>());

    public ConfluenceUsers(HostData data) {
        this.data = data;
    }

    @Override
    public User getUser(String username) {
        return ConfluenceUserImpl.of(data.user(username));
    }

    @Override
    public Group getGroup(String name) {
        String group = data.groupName(name);
        return group == null ? null : new NamedGroup(group);
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return new ArrayList<>(data.groups.get(((NamedGroup) group).name));
    }

    /** A user's preferences are the site's: dates in its date format. */
    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return (settings, locales) -> ((ConfluenceFormats) settings).dateFormatter();
    }

    @Override
    public LoginInfo getLoginInfo(String username) {
        HostData.User user = data.user(username);
        if (user == null) {
            return null;
        }
        Date date;
        synchronized (user) {
            date = previousLogins.containsKey(user.name) ? previousLogins.get(user.name) : user.lastLogin;
        }
        return () -> date;
    }

    /** The host calls this on each successful login of the user. */
    public void recordLogin(String userName) {
        HostData.User user = data.user(userName);
        if (user != null) {
            synchronized (user) {
                previousLogins.put(user.name, user.lastLogin);
                user.lastLogin = new Date();
            }
        }
    }

    private static final class NamedGroup implements Group {
        final String name;

        NamedGroup(String name) {
            this.name = name;
        }
    }
}
