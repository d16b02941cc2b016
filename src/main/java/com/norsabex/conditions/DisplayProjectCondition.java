/*
 * Web-fragment condition that shows its item only when the global plugin setting
 * "norsabex.announcer.projects" holds the text "true" in any letter case. The setting is read
 * afresh on every check.
 */
package com.norsabex.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;

public class DisplayProjectCondition implements Condition
{
    private final PluginSettingsFactory pluginSettingsFactory;

    public DisplayProjectCondition(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    public void init(Map<String, String> stringStringMap) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> stringObjectMap) {

        String storedSetting = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
        // An unset value counts as "false", so the item stays hidden until the setting is stored.
        if (storedSetting == null) {
            storedSetting = "false";
        }
        return storedSetting.equalsIgnoreCase("true");
    }
}
