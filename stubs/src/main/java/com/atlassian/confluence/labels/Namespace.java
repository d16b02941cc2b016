// Stand-in for the Confluence API type com.atlassian.confluence.labels.Namespace: only the members the plugin calls.
package com.atlassian.confluence.labels;

public enum Namespace {
    TEAM
}
