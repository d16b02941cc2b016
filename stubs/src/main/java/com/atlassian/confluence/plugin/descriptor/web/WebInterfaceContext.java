// Stand-in for the Confluence API type com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext: only the members the plugin calls.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;

public interface WebInterfaceContext {
    Space getSpace();
}
