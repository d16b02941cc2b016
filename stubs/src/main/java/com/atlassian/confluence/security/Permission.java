// Stand-in for the Confluence API type com.atlassian.confluence.security.Permission: only the members the plugin calls.
package com.atlassian.confluence.security;

public enum Permission {
    ADMINISTER
}
