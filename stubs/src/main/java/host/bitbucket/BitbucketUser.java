// Stand-in Bitbucket: a user of the host data seen through the Bitbucket API (ApplicationUser);
// its id is the host data's numeric id, its slug the lower-case name.
package host.bitbucket;

import com.atlassian.bitbucket.user.ApplicationUser;
import host.HostData;

import java.util.Locale;

public final class BitbucketUser implements ApplicationUser {
    final HostData.User user;

    private BitbucketUser(HostData.User user) {
        this.user = user;
    }

    /** The Bitbucket view of this host user, or null for no user. */
    public static BitbucketUser of(HostData.User user) {
        return user == null ? null : new BitbucketUser(user);
    }

    @Override
    public int getId() {
        return user.id;
    }

    @Override
    public String getName() {
        return user.name;
    }

    @Override
    public String getSlug() {
        return user.name.toLowerCase(Locale.ROOT);
    }
}
