// Stand-in for the Stash API type com.atlassian.stash.repository.Repository: only the members the plugin calls.
package com.atlassian.stash.repository;

import com.atlassian.stash.project.Project;

public interface Repository {
    Project getProject();
}
