// Stand-in for the Stash API type com.atlassian.stash.project.Project: only the members the plugin calls.
package com.atlassian.stash.project;

public interface Project {
    String getKey();

    String getName();
}
