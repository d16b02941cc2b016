// Stand-in for the Confluence API type com.atlassian.confluence.util.i18n.Message: only the members the plugin calls.
package com.atlassian.confluence.util.i18n;

public interface Message {
    String getKey();

    Object[] getArguments();
}
