// Stand-in for the Stash API type com.atlassian.stash.user.PermissionValidationService: only the members the plugin calls.
package com.atlassian.stash.user;

import com.atlassian.stash.project.Project;

public interface PermissionValidationService {
    void validateForProject(Project project, Permission permission);
}
