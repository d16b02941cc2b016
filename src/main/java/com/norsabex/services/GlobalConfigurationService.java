/*
 * Reads announcer settings one at a time, or all together in one GlobalConfiguration through
 * getGlobalConfiguration. The ignored-URL setting can only be reached through
 * getGlobalConfiguration.
 */
package com.norsabex.services;

import com.norsabex.rest.entities.GlobalConfiguration;

public interface GlobalConfigurationService {
    GlobalConfiguration getGlobalConfiguration();
    boolean getProjectConfigEnabled();
    String getUserAgent();
    String getDialogHeight();
    boolean getRemindMeLaterEnabled();
    String getRemindMeLaterText();
    Integer getRemindMeLaterTime();
    String getRemindMeLaterExplainerText();
    String getValidHTMLTagsAndAttributes();
    boolean getUsageAnalytics();
}
