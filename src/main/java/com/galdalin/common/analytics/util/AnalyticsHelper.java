package com.galdalin.common.analytics.util;

import com.galdalin.common.analytics.bean.EventDetails;
import com.galdalin.common.analytics.bean.GlobalEventData;
import com.galdalin.common.analytics.core.AnalyticsService;
import com.galdalin.common.analytics.core.AnalyticsServiceImpl;
import com.galdalin.common.analytics.core.GlobalDataKeys;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for posting analytics. Construction never throws. If setup fails, analyticsService
 * stays null and every post is skipped.
 */
public class AnalyticsHelper {

    public static final String APPLICATION_PROD_PROPERTIES = "application-prod.properties";
    public static final String APPLICATION_DEV_PROPERTIES = "application-dev.properties";
    public static final String KEEN_WRITE_KEY="keen.writeKey";
    public static final String KEEN_PROJECT_ID_KEY="keen.projectId";
    public static final String LICENSE_TYPE_TESTING = "TESTING";
    public static final String LICENSE_TYPE_DEVELOPER = "DEVELOPER";

    private static final Logger log = LoggerFactory.getLogger(AnalyticsHelper.class);

    /**
     * Static and keyed by file name, so all instances share one load of each file. Entries are
     * never removed.
     */
    private static final Map<String, Properties> applicationPropertiesCache = new HashMap<>();

    private AnalyticsService analyticsService;

    /**
     * Constructor which takes the host and plugin data.
     *
     * @param hostData    Map of Host data
     * @param pluginData  Map of Plugin data
     * @param classLoader class loader used to read the application properties files
     */
    public AnalyticsHelper(Map<String, Object> hostData, Map<String, Object> pluginData, ClassLoader classLoader) {

        try {
            // Both maps are required. If either is null, this instance never posts.
            if (hostData != null && pluginData != null) {

                loadApplicationPropertiesIntoCache(classLoader);

                // A non-String value here throws ClassCastException. The catch below leaves the
                // helper inactive.
                String hostLicenseType = (String) hostData.get(GlobalDataKeys.HOST_LICENSE_TYPE_KEY.getValue());

                // A null license type selects the prod file.
                Properties properties = getApplicationProperties(hostLicenseType);

                // If the selected file failed to load, properties is null. The resulting exception
                // leaves the helper inactive.
                String projectKey = properties.getProperty(getProjectIdPropertyName());
                String writeKey = properties.getProperty(getWriteKeyPropertyName());

                analyticsService = new AnalyticsServiceImpl(projectKey, writeKey, new GlobalEventData(hostData, pluginData));
            } else

                log.debug("Unable to retrieve HostInfo or PluginInfo and hence not posting analytics...");
        } catch (Throwable e) {
            log.debug("Error while creating AnalyticsHelper instance", e);
        }
    }

    /**
     * Overridable, so a subclass can read the project id and write key under other property names.
     */
    protected String getProjectIdPropertyName() {
        return KEEN_PROJECT_ID_KEY;
    }

    protected String getWriteKeyPropertyName() {
        return KEEN_WRITE_KEY;
    }

    protected void loadApplicationPropertiesIntoCache(ClassLoader classLoader) {

        String[] propFiles = {APPLICATION_DEV_PROPERTIES, APPLICATION_PROD_PROPERTIES};

        for (String fileName : propFiles) {
            // A file that failed to load is stored as null, so the next construction tries it
            // again.
            if (applicationPropertiesCache.get(fileName) == null) {
                applicationPropertiesCache.put(fileName, loadPropertiesFromFile(fileName, classLoader));
            }
        }
    }

    private Properties loadPropertiesFromFile(String propertiesFileName, ClassLoader classLoader) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            // A missing resource yields null, which Properties.load rejects with an exception.
            input = classLoader.getResourceAsStream(propertiesFileName);
            prop.load(input);
        } catch (Exception ex) {
            // Any read failure returns null rather than a partially loaded Properties.
            prop = null;
            log.debug("Exception while reading analytics configuration ", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    log.debug(ex.getMessage(), ex);
                }
            }
        }
        return prop;
    }

    /**
     * Discover the file based on the host license information. If the host license type is DEVELOPER or TESTING then the
     * application properties file will be application-dev.properties file. Otherwise it will be application-prod.properties
     * file.
     *
     * @param hostLicenseType the host license type
     * @return the cached properties of the selected file
     */
    protected Properties getApplicationProperties(String hostLicenseType) {
        String propertiesFileName = getApplicationPropertiesFile(hostLicenseType);
        return applicationPropertiesCache.get(propertiesFileName);
    }

    /**
     * Returns {@code APPLICATION_PROD_PROPERTIES} if the given <i>licenseType</i> does not match
     * either {@code DEVELOPER} or {@code TESTING}, otherwise returns {@code APPLICATION_DEV_PROPERTIES}.
     *
     * @param licenseType the host license type
     * @return {@code APPLICATION_PROD_PROPERTIES} or {@code APPLICATION_DEV_PROPERTIES}
     */
    protected String getApplicationPropertiesFile(String licenseType) {
        // Case is ignored, so "developer" or "Testing" select the dev file. Null and every other
        // value select prod.
        return (!(LICENSE_TYPE_DEVELOPER.equalsIgnoreCase(licenseType)
                || LICENSE_TYPE_TESTING.equalsIgnoreCase(licenseType)))
                ? APPLICATION_PROD_PROPERTIES
                : APPLICATION_DEV_PROPERTIES;
    }


    /**
     * Posts an event to the analytics service.
     *
     * @param collectionName  The collection name
     * @param eventDataMap Event data (KPI)
     */
    public void postAnalyticsEvent(String collectionName, Map<String, Object> eventDataMap) {
        try {
            if (analyticsService != null) {
                log.debug("Trying to post event  : " + collectionName);
                // Returns at once. Sending happens on a background thread.
                analyticsService.addEvent(collectionName, eventDataMap);
            }
        } catch (Exception e) {
            log.debug("Error while posting analytics data ", e);
        }
    }

    /**
     * Post list of {@link EventDetails} to keen platform for analysis
     *
     * @param eventDetailsList containing {@link EventDetails} in collection
     */
    public void postAnalyticsEvents(Collection<EventDetails> eventDetailsList) {
        try {
            if (analyticsService != null) {
                // The service ignores a null or empty collection.
                analyticsService.addEvents(eventDetailsList);
            }
        } catch (Exception e) {
            log.debug("Error while posting analytics data ", e);
        }
    }

}
