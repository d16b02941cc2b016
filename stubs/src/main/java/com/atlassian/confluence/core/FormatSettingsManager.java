// Stand-in for the Confluence API type com.atlassian.confluence.core.FormatSettingsManager: only the members the plugin calls.
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
    void setDateFormat(String pattern);
}
