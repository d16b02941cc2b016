// Stand-in for the Bitbucket API type com.atlassian.bitbucket.project.Project: only the members the plugin calls.
package com.atlassian.bitbucket.project;

public interface Project {
    String getKey();

    String getName();
}
