// Stand-in for the Stash API type com.atlassian.stash.user.UserService: only the members the plugin calls.
package com.atlassian.stash.user;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface UserService {
    StashUser getUserByName(String name);

    Page<? extends StashUser> findUsersByGroup(String groupName, PageRequest pageRequest);

    boolean existsGroup(String groupName);
}
