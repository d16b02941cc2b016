// Stand-in for the plugin framework type com.atlassian.plugin.PluginAccessor: only the members the plugin calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
