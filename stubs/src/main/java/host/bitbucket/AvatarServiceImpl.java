// Stand-in Bitbucket: the avatar service; a user's avatar URL under the host's base URL.
package host.bitbucket;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.user.ApplicationUser;
import host.Host;

public class AvatarServiceImpl implements AvatarService {
    private final Host host;

    public AvatarServiceImpl(Host host) {
        this.host = host;
    }

    @Override
    public String getUrlForPerson(ApplicationUser person, AvatarRequest request) {
        return host.baseUrl() + "/users/" + (person == null ? "" : person.getSlug()) + "/avatar.png?s=" + request.getSize();
    }
}
