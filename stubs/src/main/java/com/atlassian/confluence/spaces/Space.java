// Stand-in for the Confluence API type com.atlassian.confluence.spaces.Space: only the members the plugin calls.
package com.atlassian.confluence.spaces;

public interface Space {
    String getKey();

    String getName();
}
