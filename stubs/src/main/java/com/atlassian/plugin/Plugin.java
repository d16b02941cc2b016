// Stand-in for the plugin framework type com.atlassian.plugin.Plugin: only the members the plugin calls.
package com.atlassian.plugin;

import java.net.URL;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    URL getResource(String path);
}
