/*
 * Reads each announcer setting as a String from the plugin's global settings, one key per getter,
 * and turns a missing value into a fixed default. getGlobalConfiguration calls every getter once
 * and copies the results into a new GlobalConfiguration. Each getter creates its own global
 * settings object, so the class keeps no state beyond the factory.
 */
package com.norsabex.services;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norsabex.rest.entities.GlobalConfiguration;

public class GlobalConfigurationServiceImpl implements GlobalConfigurationService {
    private final PluginSettingsFactory pluginSettingsFactory;
    
    public GlobalConfigurationServiceImpl(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }
    
    /**
     * Returns a new object on each call. Where the names differ, delegationConfig comes from
     * getProjectConfigEnabled and explainerText comes from getRemindMeLaterExplainerText.
     */
    public GlobalConfiguration getGlobalConfiguration() {
        GlobalConfiguration config = new GlobalConfiguration();
        
        config.setUserAgent(getUserAgent());
        config.setDialogHeight(getDialogHeight());
        config.setDelegationConfig(getProjectConfigEnabled());
        config.setExplainerText(getRemindMeLaterExplainerText());
        config.setRemindMeLater(getRemindMeLaterEnabled());
        config.setRemindMeLaterText(getRemindMeLaterText());
        config.setRemindMeLaterTime(getRemindMeLaterTime());
        config.setValidHTMLTagsAndAttributes(getValidHTMLTagsAndAttributes());
        config.setUsageAnalytics(getUsageAnalytics());
        config.setIgnoreUrls(getIgnoreUrls());
        
        return config;
    }
    
    public boolean getProjectConfigEnabled() {
        // The stored value must be a String for the cast to succeed. Boolean.parseBoolean is true
        // only for "true" in any letter case, so "yes", "1" and a missing value all give false.
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }
    
    public String getUserAgent() {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.ignored.userAgents");
        if (value == null) {
            return "";
        }
        return value;
    }

    public String getDialogHeight() {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.dialog.height");
        if (value == null) {
            return "500";
        }
        return value;
    }
    
    public boolean getRemindMeLaterEnabled() {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.remindmelater");
        if (value == null) {
            return false;
        }
        
        return Boolean.parseBoolean(value);
    }
    
    public String getRemindMeLaterText() {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.remindmelater.text");
        if (value == null) {
            return "Remind Me Later";
        }
        return value;
    }
    
    public Integer getRemindMeLaterTime() {
        Integer value;
        try {
            // Integer.parseInt also throws NumberFormatException on a null argument. So both a
            // missing setting and text such as "4h" end in the default of 240.
            value = Integer.parseInt((String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.remindmelater.time"));
        } catch (NumberFormatException e) {
            return 240;
        }
        
        if (value == null) {
            return 240;
        }
        
        return value;
    }
    
    public String getRemindMeLaterExplainerText() {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.remindmelater.explainer.text");
        if (value == null) {
            // The %CONFIRM% and %REMIND% placeholders are returned as they are; this method does
            // no substitution.
            return "By selecting %CONFIRM% you will no longer be prompted by this announcement " +
                   "unless you revoke the acknowledgment \n" + 
                   "by going to your user profile. \n" +
                   "%REMIND% will temporarily dismiss this announcement without submitting your acknowledgement."; 
        }
        
        return value;
    }
    
    public String getValidHTMLTagsAndAttributes() {
        String value = (String)pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.html.whitelist.tags");
        if (value == null) {
            // The default allows a fixed list of tags and names attributes only for a, font and
            // div, with one key=value pair per line.
            return "tags=a, b, i, u, h1, h2, h3, h4, h5, h6, div, font, strong, style\n" +
                    "a.attributes=href, target\n" + 
                    "font.attributes=size, color\n" +
                    "div.attributes=class, style"; 
        }
        
        return value;
    }
    
    public boolean getUsageAnalytics() {
        // Unlike the other flags, analytics defaults to true when the setting has never been
        // stored. Any stored value other than "true", in any letter case, turns it off.
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.analytics");
        if (value == null) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Private, so it is read only through getGlobalConfiguration; an unset value becomes an empty
     * string.
     */
    private String getIgnoreUrls() {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.ignored.urls");
        if (value == null) {
            return "";
        }
        return value;
    }
}
