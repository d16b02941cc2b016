// Stand-in host: SAL's UserProfile of a user of the host data file.
package host.sal;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import host.HostData;

public final class HostUserProfile implements UserProfile {
    private final HostData.User user;

    private HostUserProfile(HostData.User user) {
        this.user = user;
    }

    static UserProfile of(HostData.User user) {
        return user == null ? null : new HostUserProfile(user);
    }

    @Override
    public UserKey getUserKey() {
        return new UserKey(user.key());
    }

    @Override
    public String getUsername() {
        return user.name;
    }

    @Override
    public String getFullName() {
        return user.fullName;
    }

    @Override
    public String getEmail() {
        return user.email;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostUserProfile && ((HostUserProfile) other).user.key().equals(user.key());
    }

    @Override
    public int hashCode() {
        return user.key().hashCode();
    }

    @Override
    public String toString() {
        return user.name;
    }
}
