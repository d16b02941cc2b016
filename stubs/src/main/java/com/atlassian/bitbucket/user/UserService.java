// Stand-in for the Bitbucket API type com.atlassian.bitbucket.user.UserService: only the members the plugin calls.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface UserService {
    ApplicationUser getUserByName(String name);

    Page<ApplicationUser> findUsersByGroup(String groupName, PageRequest pageRequest);

    boolean existsGroup(String groupName);
}
