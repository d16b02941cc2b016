// Stand-in for the Bitbucket API type com.atlassian.bitbucket.permission.PermissionValidationService: only the members the plugin calls.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;

public interface PermissionValidationService {
    void validateForProject(Project project, Permission permission);
}
