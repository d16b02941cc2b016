/*
 * Sends analytics events only while the global usage-analytics setting is on. When it is on, each
 * call builds a new AnnouncerAnalyticsHelper from the stored license manager, the wrapped host
 * license information and the license counter, then passes the event to it. Host and plugin data
 * are therefore gathered again on every event that is sent. getHelper is protected, so a subclass
 * can supply a different helper.
 */
package com.norsabex.analytics;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.GlobalConfigurationService;

import java.util.Map;

public class AnnouncerAnalyticsImpl implements AnnouncerAnalytics {

    private final HostLicenseInformation hostLicenseInformation;
    private final LicenseCounter licenseCounter;
    protected PluginLicenseManager licenseManager;
    private final GlobalConfigurationService globalConfigurationService;

    public AnnouncerAnalyticsImpl(
            PluginLicenseManager licenseManager,
            com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
            LicenseHandler licenseHandler,
            LicenseCounter licenseCounter,
            GlobalConfigurationService globalConfigurationService) {
        this.licenseManager = licenseManager;
        this.licenseCounter = licenseCounter;
        this.globalConfigurationService = globalConfigurationService;
        // Combines the UPM host license information with the SAL license handler into the
        // compatibility type that the helper and Util expect.
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
    }

    @Override
    public void postEventInfo(EventType eventType) {

        // When the setting is off, no helper is built and nothing is looked up.
        if(globalConfigurationService.getUsageAnalytics()){
            AnnouncerAnalyticsHelper helper = getHelper(licenseManager, hostLicenseInformation,licenseCounter);
            helper.postEventInfo(eventType);
        }
    }

    @Override
    public void postEventInfo(EventType eventType, Map<String, Object> eventDataMap) {

        if(globalConfigurationService.getUsageAnalytics()){
            AnnouncerAnalyticsHelper helper = getHelper(licenseManager, hostLicenseInformation,licenseCounter);
            // The caller's map is passed through as given; unlike the single-argument form, no
            // type entry is added.
            helper.postEvent(eventType, eventDataMap);
        }
    }

    protected AnnouncerAnalyticsHelper getHelper(PluginLicenseManager licenseManager, HostLicenseInformation hostLicenseInformation, LicenseCounter licenseCounter) {
        return new AnnouncerAnalyticsHelper(licenseManager, hostLicenseInformation, licenseCounter);
    }
}
