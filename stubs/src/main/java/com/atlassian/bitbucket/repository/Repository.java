// Stand-in for the Bitbucket API type com.atlassian.bitbucket.repository.Repository: only the members the plugin calls.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public interface Repository {
    Project getProject();
}
