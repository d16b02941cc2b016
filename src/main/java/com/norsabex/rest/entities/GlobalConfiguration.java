/*
 * Carries the plugin-wide announcer settings as one object.
 * GlobalConfigurationServiceImpl.getGlobalConfiguration fills every field through the setters, and
 * uses its defaults for settings that were never stored. Fields are public as well as exposed by
 * getters and setters, and the boolean getters use the get prefix rather than is.
 */
package com.norsabex.rest.entities;

public class GlobalConfiguration {
    public boolean remindMeLater;
    public String dialogHeight;
    /**
     * Filled from the norsabex.announcer.ignored.userAgents setting, which becomes an empty string
     * when unset.
     */
    public String userAgent;
    /**
     * Filled from getProjectConfigEnabled, which reads the norsabex.announcer.projects setting.
     */
    public boolean delegationConfig;
    public String remindMeLaterText;
    /**
     * Filled from getRemindMeLaterExplainerText, whose default text contains the %CONFIRM% and
     * %REMIND% placeholders.
     */
    public String explainerText;
    /**
     * Holds multi-line key=value text: a tags= line, then one <tag>.attributes= line per tag.
     */
    public String validHTMLTagsAndAttributes;
    /**
     * A boxed Integer, so it can be null on a bean the service did not fill. The service itself
     * gives 240 when the setting is missing or not a number.
     */
    public Integer remindMeLaterTime;
    public boolean usageAnalytics;
    public String ignoreUrls;

    public boolean getRemindMeLater() {
        return remindMeLater;
    }
    public void setRemindMeLater(boolean remindMeLater) {
        this.remindMeLater = remindMeLater;
    }
    public String getDialogHeight() {
        return dialogHeight;
    }
    public void setDialogHeight(String dialogHeight) {
        this.dialogHeight = dialogHeight;
    }
    public boolean getDelegationConfig() {
        return delegationConfig;
    }
    public void setDelegationConfig(boolean delegationConfig) {
        this.delegationConfig = delegationConfig;
    }
    public String getRemindMeLaterText() {
        return remindMeLaterText;
    }
    public void setRemindMeLaterText(String remindMeLaterText) {
        this.remindMeLaterText = remindMeLaterText;
    }
    public String getExplainerText() {
        return explainerText;
    }
    public void setExplainerText(String explainerText) {
        this.explainerText = explainerText;
    }
    public String getValidHTMLTagsAndAttributes() {
        return validHTMLTagsAndAttributes;
    }
    public void setValidHTMLTagsAndAttributes(String validHTMLTagsAndAttributes) {
        this.validHTMLTagsAndAttributes = validHTMLTagsAndAttributes;
    }
    public String getUserAgent() {
        return userAgent;
    }
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    public Integer getRemindMeLaterTime() {
        return remindMeLaterTime;
    }
    public void setRemindMeLaterTime(Integer remindMeLaterTime) {
        this.remindMeLaterTime = remindMeLaterTime;
    }
    public boolean getUsageAnalytics() {
        return usageAnalytics;
    }
    public void setUsageAnalytics(boolean usageAnalytics) {
        this.usageAnalytics = usageAnalytics;
    }
    
    public String getIgnoreUrls() {
        return ignoreUrls;
    }
    
    public void setIgnoreUrls(String ignoreUrls) {
        this.ignoreUrls = ignoreUrls;
    }
}
