// Stand-in for the Confluence API type com.atlassian.confluence.user.UserAccessor: only the members the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor {
    Group getGroup(String name);

    List<String> getMemberNamesAsList(Group group);

    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
