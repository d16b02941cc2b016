// Stand-in Confluence: a user of the host data seen through the Confluence API (ConfluenceUser).
package host.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import host.HostData;

public final class ConfluenceUserImpl implements ConfluenceUser {
    private final HostData.User user;

    private ConfluenceUserImpl(HostData.User user) {
        this.user = user;
    }

    /** The Confluence view of this host user, or null for no user. */
    public static ConfluenceUserImpl of(HostData.User user) {
        return user == null ? null : new ConfluenceUserImpl(user);
    }

    /** The name of the user, or null for no user. */
    static String name(User user) {
        return user == null ? null : ((ConfluenceUserImpl) user).user.name;
    }

    @Override
    public UserKey getKey() {
        return new UserKey(user.key());
    }

    @Override
    public String toString() {
        return user.name;
    }
}
