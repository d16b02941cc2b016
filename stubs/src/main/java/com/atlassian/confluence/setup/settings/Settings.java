// Stand-in for the Confluence API type com.atlassian.confluence.setup.settings.Settings: only the members the plugin calls.
package com.atlassian.confluence.setup.settings;

public interface Settings {
    String getBaseUrl();
}
