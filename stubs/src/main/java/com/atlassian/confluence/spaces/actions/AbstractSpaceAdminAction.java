// Stand-in for the Confluence API type com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction: only the members the plugin calls.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class AbstractSpaceAdminAction extends ConfluenceActionSupport {
    public String getSpaceKey() {
        throw new UnsupportedOperationException("not served by the stand-in host yet");
    }
}
