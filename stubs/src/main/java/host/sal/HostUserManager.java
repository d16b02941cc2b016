// Stand-in host: SAL's UserManager over the host data file; the remote user is the one the HTTP
// front authenticated for the current request.
package host.sal;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import host.HostData;
import host.web.RequestContext;

import java.util.stream.Collectors;

public class HostUserManager implements UserManager {
    private final HostData data;

    public HostUserManager(HostData data) {
        this.data = data;
    }

    @Override
    public UserProfile getRemoteUser() {
        return HostUserProfile.of(data.user(RequestContext.user()));
    }

    @Override
    public UserKey getRemoteUserKey() {
        UserProfile user = getRemoteUser();
        return user == null ? null : user.getUserKey();
    }

    @Override
    public String getRemoteUsername() {
        UserProfile user = getRemoteUser();
        return user == null ? null : user.getUsername();
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return HostUserProfile.of(data.user(username));
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : HostUserProfile.of(data.userByKey(userKey.getStringValue()));
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        UserProfile user = getUserProfile(userKey);
        return user != null && data.isAdmin(user.getUsername());
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        UserProfile user = getUserProfile(userKey);
        return user != null && data.isInGroup(user.getUsername(), group);
    }

    @Override
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        return data.groups.keySet().stream().filter(g -> g.toLowerCase().startsWith(prefix.toLowerCase())).sorted()
                .skip(startIndex).limit(maxResults).collect(Collectors.toList());
    }
}
