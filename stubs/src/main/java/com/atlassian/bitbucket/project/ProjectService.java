// Stand-in for the Bitbucket API type com.atlassian.bitbucket.project.ProjectService: only the members the plugin calls.
package com.atlassian.bitbucket.project;

public interface ProjectService {
    Iterable<String> findAllKeys();

    Project getByKey(String key);
}
