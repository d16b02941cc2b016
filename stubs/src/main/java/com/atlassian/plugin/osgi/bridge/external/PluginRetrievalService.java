// Stand-in for the plugin framework type com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService: only the members the plugin calls.
package com.atlassian.plugin.osgi.bridge.external;

import com.atlassian.plugin.Plugin;

public interface PluginRetrievalService {
    Plugin getPlugin();
}
