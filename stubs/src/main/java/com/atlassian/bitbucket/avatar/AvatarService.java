// Stand-in for the Bitbucket API type com.atlassian.bitbucket.avatar.AvatarService: only the members the plugin calls.
package com.atlassian.bitbucket.avatar;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface AvatarService {
    String getUrlForPerson(ApplicationUser person, AvatarRequest request);
}
