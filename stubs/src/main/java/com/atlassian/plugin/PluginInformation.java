// Stand-in for the plugin framework type com.atlassian.plugin.PluginInformation: only the members the plugin calls.
package com.atlassian.plugin;

import java.util.Map;

public interface PluginInformation {
    String getVersion();

    Map<String, String> getParameters();
}
