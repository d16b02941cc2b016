// Stand-in for the Jira API: application roles and the groups that hold a licence.
package com.atlassian.jira.application;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<Group> getGroupsForLicensedRoles();
}
