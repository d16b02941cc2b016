// Stand-in for the plugin framework type com.atlassian.plugin.web.model.WebPanel: only the members the plugin calls.
package com.atlassian.plugin.web.model;

import java.util.Map;

public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
