// Stand-in for the Jira API: the group picker's search.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

import java.util.List;

public interface GroupPickerSearchService {
    List<Group> findGroups(String query);
}
