/*
 * Key names for entries inside the host and plugin maps. AnalyticsHelper reads the host license
 * type with HOST_LICENSE_TYPE_KEY, and AnalyticsUtil's deprecated map builders write most of the
 * others.
 */
package com.galdalin.common.analytics.core;

public enum GlobalDataKeys {

    PLUGIN_VERSION_KEY("pluginVersion"),
    PLUGIN_KEY_KEY("pluginKey"),
    PLUGIN_LICENSE_KEY("pluginLicense"),

    HOST_VERSION_KEY("hostVersion"),
    HOST_SEN_KEY("hostSEN"),
    HOST_LICENSE_LEVEL_KEY("hostLicenseLevel"),
    HOST_LICENSE_TYPE_KEY("hostLicenseType"),
    HOST_SERVER_ID_KEY("hostServerId");

    private final String value;

    GlobalDataKeys(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
