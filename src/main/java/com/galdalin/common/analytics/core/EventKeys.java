/*
 * Top-level keys of each sent event: host and plugin data, and the caller's data under eventInfo.
 */
package com.galdalin.common.analytics.core;

public enum EventKeys {

    HOST_INFO("hostInfo"),
    PLUGIN_INFO("pluginInfo"),
    EVENT_INFO("eventInfo");

    private final String value;

    EventKeys(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
