// Stand-in for the Crowd API type com.atlassian.crowd.embedded.api.Group: only the members the plugin calls.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
