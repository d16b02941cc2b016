// Stand-in for the SAL API type com.atlassian.sal.api.pluginsettings.PluginSettings: only the members the plugin calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
