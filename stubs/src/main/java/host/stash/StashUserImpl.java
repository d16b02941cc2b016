// Stand-in Stash: a user of the host data file as Stash's StashUser.
package host.stash;

import com.atlassian.stash.user.StashUser;
import host.HostData;

public final class StashUserImpl implements StashUser {
    private final HostData.User user;

    private StashUserImpl(HostData.User user) {
        this.user = user;
    }

    static StashUser of(HostData.User user) {
        return user == null ? null : new StashUserImpl(user);
    }

    @Override
    public String getName() {
        return user.name;
    }
}
