// Stand-in for the plugin framework event com.atlassian.plugin.event.events.PluginEnabledEvent: only the members the plugin calls.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public final class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
