// Stand-in for the plugin framework type com.atlassian.plugin.PluginParseException: only the members the plugin uses.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
