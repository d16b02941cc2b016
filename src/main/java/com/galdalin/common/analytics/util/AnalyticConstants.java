/*
 * String constants for the key names of host and plugin data maps and their error entries, plus
 * the two analytics configuration file names and a few fallback values.
 */
package com.galdalin.common.analytics.util;

public class AnalyticConstants {

    /**
     * In this group, pluginVersion and pluginKey match GlobalDataKeys, but PLUGIN_LICENSE_TYPE is
     * pluginLicenseType, not the pluginLicense used there.
     */
    public static final String PLUGIN_VERSION = "pluginVersion";
    public static final String PLUGIN_KEY = "pluginKey";
    public static final String PLUGIN_LICENSE_TYPE = "pluginLicenseType";
    public static final String PLUGIN_LICENSE_SEN = "pluginLicenseSEN";
    public static final String PLUGIN_LICENSE_ERROR = "pluginLicenseError";
    public static final String PLUGIN_LICENSE_IS_EVAL = "isEvaluation";
    public static final String PLUGIN_LICENSE_IS_MAINTENANCE_EXPIRED = "isMaintenanceExpired";
    public static final String PLUGIN_LICENSE_IS_SUBSCRIPTION = "isSubscription";
    public static final String PLUGIN_LICENSE_IS_UNLIMITED_EDITION = "isUnlimitedUsers";
    public static final String PLUGIN_LICENSE_IS_DATA_CENTER = "isDataCenter";

    public static final String PLUGIN_INFO_ERROR = "pluginInfoError";
    public static final String PLUGIN_INFO_ERROR_DETAIL = "pluginInfoErrorDetail";

    /**
     * Apart from hostMaxUsers, the first six host keys use the same strings as GlobalDataKeys. The
     * license type entry must keep its string, because AnalyticsHelper reads it by the
     * GlobalDataKeys value.
     */
    public static final String HOST_VERSION_KEY = "hostVersion";
    public static final String HOST_SEN_KEY = "hostSEN";
    public static final String HOST_LICENSE_LEVEL_KEY = "hostLicenseLevel";
    public static final String HOST_MAX_USERS_KEY = "hostMaxUsers";
    public static final String HOST_LICENSE_TYPE_KEY = "hostLicenseType";
    public static final String HOST_SERVER_ID_KEY = "hostServerId";
    public static final String HOST_IS_DATA_CENTER = "hostIsDataCenter";
    public static final String HOST_IS_EVALUATION = "hostIsEvaluation";
    public static final String HOST_EDITION = "hostEdition";

    public static final String HOST_INFO_ERROR = "hostInfoError";
    public static final String HOST_INFO_ERROR_DETAIL = "hostInfoErrorDetail";

    /**
     * These are the same file names as AnalyticsHelper's constants. AnalyticsHelper picks the dev
     * file for DEVELOPER or TESTING host licenses and the prod file for any other type.
     */
    public static final String ANALYTICS_PROJECT_DEV = "application-dev.properties";
    public static final String ANALYTICS_PROJECT_PROD = "application-prod.properties";

    public static final String INTERNAL_ERROR = "Internal error";
    public static final String NONE = "NONE";
    public static final String UNLICENSED = "UNLICENSED";

}
