/*
 * Gathers host and plugin license facts into string-keyed maps for analytics, choosing the host
 * product by the concrete LicenseCounter type: Jira, Confluence or Bitbucket. getPluginInfo
 * records the plugin version, key, license state and SEN. getHostInfo records server id, version,
 * license type and user limits, with Jira data split between top-level keys and a nested map. Each
 * branch looks up its platform services statically at call time instead of taking them as
 * arguments. Values that are missing are written as "NONE" or "UNLICENSED" in many places instead
 * of being left out.
 */
package com.norsabex.analytics;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.google.common.collect.Lists;
import com.norsabex.licensecounters.BitBucketLicenseCounter;
import com.norsabex.licensecounters.ConfluenceLicenseCounter;
import com.norsabex.licensecounters.JiraLicenseCounter;
import com.norsabex.licensecounters.LicenseCounter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    protected static final Logger log = LoggerFactory.getLogger(Util.class);

    /**
     * Key under which getHostInfo nests the Jira Software license map.
     */
    public static final String JIRA_SOFTWARE_KEY_NAME = "jiraSoftware";
    /**
     * These names are compared case-insensitively with each Jira license's application description
     * to pick out the Core and Software licenses.
     */
    public static final String JIRA_CORE_NAME = "JIRA Core";
    public static final String JIRA_SOFTWARE_NAME = "JIRA Software";


    /**
     * The way the version is looked up depends on the counter type, while key, license state and
     * SEN are added for any counter; a counter of none of the three types gives a map without
     * pluginVersion.
     */
    public static Map<String, Object> getPluginInfo(LicenseCounter licenseCounter, PluginLicenseManager licenseManager) {

        log.debug("Building plugin  data...");
        Map<String, Object> pluginAnalyticsData = new HashMap<>();

        // In Jira the version comes from the plugin whose key the license manager reports.
        if (licenseCounter instanceof JiraLicenseCounter) {
            PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
            pluginAnalyticsData.put("pluginVersion", getPluginVersion(licenseManager, pluginAccessor));
        }

        // Confluence and Bitbucket instead look up fixed plugin keys, each through its own
        // component locator.
        if(licenseCounter instanceof ConfluenceLicenseCounter){
            PluginAccessor pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
            pluginAnalyticsData.put("pluginVersion", pluginAccessor.getPlugin("com.norsabex.atl-announcer-confluence").getPluginInformation().getVersion());
        }

        if(licenseCounter instanceof BitBucketLicenseCounter){
            PluginAccessor pluginAccessor = ComponentLocator.getComponent(PluginAccessor.class, "pluginAccessor");
            pluginAnalyticsData.put("pluginVersion", pluginAccessor.getPlugin("com.norsabex.atl-announcer-stash").getPluginInformation().getVersion());
        }

        pluginAnalyticsData.put("pluginKey", getPluginKey(licenseManager));
        pluginAnalyticsData.put("pluginLicense", getPluginLicense(licenseManager));
        // The SEN is read through get() before isDefined is checked, so anything thrown while
        // reading it is caught below and recorded as NONE, the same as the else branch.
        try {
            Option<PluginLicense> licenseOption = licenseManager.getLicense();
            String licenseSEN = licenseOption.get().getSupportEntitlementNumber().get();
            if (licenseOption.isDefined()) {
                pluginAnalyticsData.put("pluginLicenseSEN", licenseSEN);
            } else {
                pluginAnalyticsData.put("pluginLicenseSEN", "NONE");
            }
        } catch (Exception e) {
            log.debug(
                    "Unable to fetch SupportEntitlementNumber for License when posting PluginInfo event, Setting it to None.");
            pluginAnalyticsData.put("pluginLicenseSEN", "NONE");
        }

        return pluginAnalyticsData;
    }

    /**
     * Fills host data according to the counter type. For Jira, base fields and Core license fields
     * go at the top level, and Software fields go into a nested map, e.g. {hostServerId,
     * hostVersion, hostLicenseType, hostSEN, ..., jiraSoftware: {hostLicenseType, hostSEN,
     * hostMaxUsers, hostLicenseLevel}}. Confluence adds license type, license version and maximum
     * users; Bitbucket adds server id, type and maximum users.
     */
    public static Map<String, Object> getHostInfo(LicenseCounter licenseCounter, HostLicenseInformation hostLicenseInformation) {
        Map<String, Object> data = new HashMap<>();

        if (licenseCounter instanceof JiraLicenseCounter) {
            JiraLicenseService jiraLicenseService = ComponentAccessor.getComponent(JiraLicenseService.class);
            // Copied into a list so that it can be streamed twice below.
            List<LicenseDetails> jiraLicenseDetails = Lists.newArrayList(jiraLicenseService.getLicenses());
            try {
                // findAny gives one match if several licenses share a description, and null if
                // none matches; a null Core detail leaves its four keys unset.
                LicenseDetails coreLicenceDetail = jiraLicenseDetails.stream().filter(item -> JIRA_CORE_NAME.equalsIgnoreCase(item.getApplicationDescription())).findAny().orElse(null);
                LicenseDetails softwareLicenceDetail = jiraLicenseDetails.stream().filter(item -> JIRA_SOFTWARE_NAME.equalsIgnoreCase(item.getApplicationDescription())).findAny().orElse(null);
                populateBaseLicenseDetails(data, hostLicenseInformation, jiraLicenseService.getServerId());
                populateJiraLicenseDetails(data, coreLicenceDetail);
                if (softwareLicenceDetail != null) {
                    Map<String, Object> jiraSoftwareData = new HashMap<>();
                    populateJiraLicenseDetails(jiraSoftwareData, softwareLicenceDetail);
                    data.put(JIRA_SOFTWARE_KEY_NAME, jiraSoftwareData);
                }
            } catch (Exception e) {
                // Any failure in the Jira branch throws away what was gathered and returns null
                // rather than a partial map.
                data = null;
            }
        }

        if (licenseCounter instanceof ConfluenceLicenseCounter) {
            LicenseService licenseService = (LicenseService) ContainerManager.getComponent("licenseService");
            ConfluenceLicense confluenceLicense = licenseService.retrieve();
            data.put("hostLicenseType", confluenceLicense.getLicenseType().name());
            // Here hostVersion is the license version, not the product version that the Jira
            // branch records.
            data.put("hostVersion", confluenceLicense.getLicenseVersion());
            data.put("hostLicenseLevel", confluenceLicense.getMaximumNumberOfUsers());
        }

        if (licenseCounter instanceof BitBucketLicenseCounter) {
            com.atlassian.bitbucket.license.LicenseService licenseService = ComponentLocator.getComponent(com.atlassian.bitbucket.license.LicenseService.class, "licenseService");
            BitbucketServerLicense license = licenseService.get();
            data.put("hostServerId", license.getServerId());
            data.put("hostLicenseType", license.getLicenseType().name());
            // The maximum-user count is stored as a number here, while the Jira branch writes
            // hostLicenseLevel as a string.
            data.put("hostLicenseLevel", license.getMaximumNumberOfUsers());
        }


        return data;
    }

    private static void populateDataMap(Map<String, Object> data, LicenseDetails licenseDetail, HostLicenseInformation hostLicenseInformation, int totalUserLimit) {
        data.put("hostLicenseType", licenseDetail == null ? "n/a" : licenseDetail.getLicenseType().name());
        data.put("hostVersion", ComponentAccessor.getApplicationProperties().getString("jira.version"));
        data.put("hostLicenseLevel", Integer.toString(totalUserLimit));
        if (hostLicenseInformation != null) {
            data.put("hostEdition", hostLicenseInformation.getEdition().get());
            data.put("hostIsDataCenter", hostLicenseInformation.isDataCenter());
            data.put("hostIsEvaluation", hostLicenseInformation.isEvaluation());
        }

    }

    private static String getPluginVersion(PluginLicenseManager licenseManager, PluginAccessor pluginAccessor) {
        return pluginAccessor.getPlugin(licenseManager.getPluginKey()).getPluginInformation().getVersion();
    }

    private static String getPluginKey(PluginLicenseManager licenseManager) {
        return licenseManager.getPluginKey();
    }

    /**
     * Returns the license error's name when the license is invalid, and the license type's name
     * when it is valid. Returns UNLICENSED when getLicense gives null or an undefined option.
     * getLicense is called again for each check instead of being held in a variable.
     */
    private static String getPluginLicense(PluginLicenseManager licenseManager) {
        // The null check has to come first, because isDefined is called on the result of the same
        // method.
        boolean licenseOk = ((licenseManager.getLicense() != null) && licenseManager.getLicense().isDefined());
        if (licenseOk) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            licenseOk = pluginLicense.isValid();
            if (!licenseOk) {
                return pluginLicense.getError().get().name();
            } else {
                return pluginLicense.getLicenseType().name();
            }
        }
        return "UNLICENSED";
    }

    /**
     * Writes the server id, or NONE when it is null, and the Jira version. The data-center and
     * evaluation keys appear only when host license information is given, and the edition only
     * when it is also defined.
     */
    private static void populateBaseLicenseDetails(Map<String, Object> data, HostLicenseInformation hostLicenseInformation, String serverId) {
        data.put("hostServerId", serverId == null ? "NONE" : serverId);
        data.put("hostVersion", ComponentAccessor.getApplicationProperties().getString("jira.version"));
        if (hostLicenseInformation != null) {
            data.put("hostIsDataCenter", hostLicenseInformation.isDataCenter());
            data.put("hostIsEvaluation", hostLicenseInformation.isEvaluation());
            if (hostLicenseInformation.getEdition() != null && hostLicenseInformation.getEdition().isDefined()) {
                data.put("hostEdition", hostLicenseInformation.getEdition().get());
            }

        }
    }

    /**
     * A null detail leaves data untouched; otherwise each field falls back to NONE. hostMaxUsers
     * stays a number when present, while hostLicenseLevel is always a string, e.g. a limit of 25
     * becomes "25".
     */
    private static void populateJiraLicenseDetails(Map<String, Object> data, LicenseDetails licenceDetails) {
        int totalUserLimit = 0;
        if (licenceDetails != null) {
            data.put("hostLicenseType", licenceDetails.getLicenseType() == null ? "NONE" : licenceDetails.getLicenseType().name());
            data.put("hostSEN", licenceDetails.getSupportEntitlementNumber() == null ? "NONE" : licenceDetails.getSupportEntitlementNumber());
            data.put("hostMaxUsers", licenceDetails.getJiraLicense() == null ? "NONE" : licenceDetails.getJiraLicense().getMaximumNumberOfUsers());
            totalUserLimit = getUserLimit(licenceDetails);
            data.put("hostLicenseLevel", Integer.toString(totalUserLimit));
        }
    }

    /**
     * Each loop pass overwrites the value, so the result is the limit of whichever key the set
     * yields last, not a sum. With Core at 10 and Software at 25 it returns 10 or 25 depending on
     * iteration order. An empty key set or a null detail gives 0.
     */
    private static int getUserLimit(LicenseDetails licenceDetail) {

        int totalUserLimit = 0;
        if (licenceDetail != null) {
            LicensedApplications applications = licenceDetail.getLicensedApplications();
            Set<ApplicationKey> keys = applications.getKeys();
            for (ApplicationKey key : keys) {
                totalUserLimit = applications.getUserLimit(key);
            }
        }
        return totalUserLimit;
    }

}
