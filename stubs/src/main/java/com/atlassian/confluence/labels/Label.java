// Stand-in for the Confluence API type com.atlassian.confluence.labels.Label: only the members the plugin calls.
package com.atlassian.confluence.labels;

public interface Label {
    String getName();
}
