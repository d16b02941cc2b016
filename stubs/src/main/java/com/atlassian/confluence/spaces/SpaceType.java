// Stand-in for the Confluence API type com.atlassian.confluence.spaces.SpaceType: only the members the plugin calls.
package com.atlassian.confluence.spaces;

public enum SpaceType {
    GLOBAL
}
