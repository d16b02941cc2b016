package com.norsabex.general.support;

import com.atlassian.upm.api.license.entity.PluginLicense;

/**
 * Builds the support bar shown for this plugin.
 */
public interface SupportBarService
{

    /**
     * Sets the license to use instead of the one from the license manager
     * @param pluginLicense the license to use
     */
    void setLicense(PluginLicense pluginLicense);

    /**
     * Returns the HTML for the support bar
     * @return the rendered support bar
     */
    String getHtml();
}
