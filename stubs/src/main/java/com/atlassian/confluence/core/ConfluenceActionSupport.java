// Stand-in for the Confluence API type com.atlassian.confluence.core.ConfluenceActionSupport: only the members the plugin calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.setup.settings.Settings;

public class ConfluenceActionSupport {
    public String execute() throws Exception {
        throw new UnsupportedOperationException("not served by the stand-in host yet");
    }

    public WebInterfaceContext getWebInterfaceContext() {
        throw new UnsupportedOperationException("not served by the stand-in host yet");
    }

    public Settings getGlobalSettings() {
        throw new UnsupportedOperationException("not served by the stand-in host yet");
    }
}
