// Stand-in for the Confluence API type com.atlassian.confluence.languages.LocaleManager: only the members the plugin calls.
package com.atlassian.confluence.languages;

public interface LocaleManager {
}
