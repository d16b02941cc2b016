// Stand-in Stash: the avatar service; a user's avatar URL under the host's base URL.
package host.stash;

import com.atlassian.stash.avatar.AvatarRequest;
import com.atlassian.stash.avatar.AvatarService;
import com.atlassian.stash.user.StashUser;
import host.Host;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AvatarServiceImpl implements AvatarService {
    private final Host host;

    public AvatarServiceImpl(Host host) {
        this.host = host;
    }

    @Override
    public String getUrlForPerson(StashUser person, AvatarRequest request) {
        return host.baseUrl() + "/users/" + URLEncoder.encode(person.getName(), StandardCharsets.UTF_8) + "/avatar.png?s=" + request.getSize();
    }
}
