/*
 * Carries the host's SEN, licence level, licence type and version, which AnalyticsUtil.getHostMap
 * reads through the getters. Every field is final and set once in the constructor. Nothing is
 * checked there, so any value may be null.
 */
package com.galdalin.common.analytics.bean;

/**
 * The host's licence and version details, turned into the hostInfo map by AnalyticsUtil.getHostMap.
 */
public class HostData {

    private final String hostSEN;
    private final String hostLicenseLevel;
    private final String hostLicenseType;
    private final String hostVersion;

    public HostData(String hostSEN, String hostLicenseLevel, String hostLicenseType, String hostVersion) {
        this.hostSEN = hostSEN;
        this.hostLicenseLevel = hostLicenseLevel;
        this.hostLicenseType = hostLicenseType;
        this.hostVersion = hostVersion;
    }

    public String getHostSEN() {
        return hostSEN;
    }

    public String getHostLicenseLevel() {
        return hostLicenseLevel;
    }

    public String getHostLicenseType() {
        return hostLicenseType;
    }

    public String getHostVersion() {
        return hostVersion;
    }
}
