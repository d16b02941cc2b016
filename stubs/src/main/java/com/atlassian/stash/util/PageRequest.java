// Stand-in for the Stash API type com.atlassian.stash.util.PageRequest: only the members the plugin calls.
package com.atlassian.stash.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}
