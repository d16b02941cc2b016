// Stand-in for the plugin framework type com.atlassian.plugin.web.WebInterfaceManager: only the members the plugin calls.
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.model.WebPanel;

import java.util.List;

public interface WebInterfaceManager {
    List<WebPanel> getWebPanels(String location);
}
