// Stand-in for the Jira API: avatar URLs.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {
    URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
