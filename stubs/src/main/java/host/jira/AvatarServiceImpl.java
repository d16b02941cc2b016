// Stand-in Jira: the avatar service; a user's avatar URL under the host's base URL.
package host.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import host.Host;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AvatarServiceImpl implements AvatarService {
    private final Host host;

    public AvatarServiceImpl(Host host) {
        this.host = host;
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        // The URL lacks the avatarId parameter that Jira's avatar URLs carry.
        String url = host.baseUrl() + "/secure/useravatar?size=" + size.name().toLowerCase();
        if (avatarUser != null) {
            url += "&ownerId=" + URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8);
        }
        return URI.create(url);
    }
}
