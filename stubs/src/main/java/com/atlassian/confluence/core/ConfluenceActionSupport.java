// Stand-in for the Confluence API type com.atlassian.confluence.core.ConfluenceActionSupport: only the members the plugin calls.
// The page it serves lies in no space; any user may run it; the site's base URL is the host's.
package com.atlassian.confluence.core;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.setup.settings.Settings;

public class ConfluenceActionSupport {
    public String execute() throws Exception {
        // Always throws here, unlike XWork's ActionSupport, whose execute returns the success
        // result.
        throw new UnsupportedOperationException("not served by the stand-in host");
    }

    public WebInterfaceContext getWebInterfaceContext() {
        return () -> null;
    }

    public Settings getGlobalSettings() {
        return () -> host.Registry.get(host.Host.class).baseUrl();
    }

    /** Whether the current user may run the action. */
    public boolean isPermitted() {
        return true;
    }
}
