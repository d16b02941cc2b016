// Stand-in for the Stash API type com.atlassian.stash.avatar.AvatarService: only the members the plugin calls.
package com.atlassian.stash.avatar;

import com.atlassian.stash.user.StashUser;

public interface AvatarService {
    String getUrlForPerson(StashUser person, AvatarRequest request);
}
