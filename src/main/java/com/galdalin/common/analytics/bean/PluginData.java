/*
 * Carries the plugin's key, licence and version for AnalyticsUtil.getPluginMap to read through its
 * getters. The values are fixed when the object is built and are accepted as given, nulls
 * included.
 */
package com.galdalin.common.analytics.bean;

/**
 * The plugin's key, licence and version, turned into the pluginInfo map by
 * AnalyticsUtil.getPluginMap.
 */
public class PluginData {

    private final String pluginKey;
    private final String pluginLicense;
    private final String pluginVersion;

    public PluginData(String pluginKey, String pluginLicense, String pluginVersion) {
        this.pluginKey = pluginKey;
        this.pluginLicense = pluginLicense;
        this.pluginVersion = pluginVersion;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginLicense() {
        return pluginLicense;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }
}
