// Stand-in for the Jira API: groups and their members.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Group getGroup(String groupName);

    Collection<String> getUserNamesInGroup(String groupName);

    Collection<ApplicationUser> getDirectUsersInGroup(Group group);
}
