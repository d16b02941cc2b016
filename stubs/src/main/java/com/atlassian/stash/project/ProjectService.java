// Stand-in for the Stash API type com.atlassian.stash.project.ProjectService: only the members the plugin calls.
package com.atlassian.stash.project;

public interface ProjectService {
    Iterable<String> findAllKeys();

    Project getByKey(String key);
}
