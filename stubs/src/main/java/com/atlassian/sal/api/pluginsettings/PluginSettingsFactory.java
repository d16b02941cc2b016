// Stand-in for the SAL API type com.atlassian.sal.api.pluginsettings.PluginSettingsFactory: only the members the plugin calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();

    PluginSettings createSettingsForKey(String key);
}
