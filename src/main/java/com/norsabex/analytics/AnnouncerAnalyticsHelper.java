/*
 * Builds an analytics helper seeded with host and plugin license data, and turns a bare event type
 * into the data map used for posting. postEvent has an empty body, so no event leaves this class.
 * postEventInfo still builds the map before handing it to postEvent.
 */
package com.norsabex.analytics;

import com.galdalin.common.analytics.util.AnalyticsHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.norsabex.licensecounters.LicenseCounter;

import java.util.HashMap;
import java.util.Map;

public class AnnouncerAnalyticsHelper extends AnalyticsHelper {

    public AnnouncerAnalyticsHelper(PluginLicenseManager licenseManager, HostLicenseInformation hostLicenseInformation, LicenseCounter licenseCounter) {
        // Util gathers the host and plugin data while the constructor runs, so each new helper
        // repeats those platform lookups.
        super(
                Util.getHostInfo(licenseCounter, hostLicenseInformation),
                Util.getPluginInfo(licenseCounter, licenseManager),
                AnnouncerAnalyticsHelper.class.getClassLoader());
    }

    protected String getProjectIdPropertyName() {
        return "keen.projectId";
    }

    protected String getWriteKeyPropertyName() {
        return "keen.writeKey";
    }

    public void postEvent(EventType eventType, Map<String, Object> eventDataMap) {
        // Sending events is disabled; this is intentionally a no-op.
    }

    public void postEventInfo(EventType eventType) {
        Map<String, Object> eventDataMap = new HashMap<>();

        // The type entry holds the event's label, so LICENSE_ADDED is stored as "license_added".
        eventDataMap.put("type", eventType.toString());
        postEvent(eventType, eventDataMap);
    }
}
