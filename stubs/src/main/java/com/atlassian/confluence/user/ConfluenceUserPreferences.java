// Stand-in for the Confluence API type com.atlassian.confluence.user.ConfluenceUserPreferences: only the members the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;

public interface ConfluenceUserPreferences {
    DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager);
}
