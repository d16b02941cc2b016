/*
 * Carries the host and plugin maps that AnalyticsUtil.buildGlobalProps nests under hostInfo and
 * pluginInfo as global properties of every event. The maps are kept by reference, so later changes
 * by their owner show through.
 */
package com.galdalin.common.analytics.bean;

import java.util.Map;

public class GlobalEventData {

    private Map<String, Object> hostData;
    private Map<String, Object> pluginData;

    public GlobalEventData(Map<String, Object> hostData, Map<String, Object> pluginData) {
        this.hostData = hostData;
        this.pluginData = pluginData;
    }

    public Map<String, Object> getHostData() {
        return hostData;
    }

    public void setHostData(Map<String, Object> hostData) {
        this.hostData = hostData;
    }

    public Map<String, Object> getPluginData() {
        return pluginData;
    }

    public void setPluginData(Map<String, Object> pluginData) {
        this.pluginData = pluginData;
    }
}
