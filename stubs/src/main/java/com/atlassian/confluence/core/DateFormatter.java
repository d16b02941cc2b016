// Stand-in for the Confluence API type com.atlassian.confluence.core.DateFormatter: only the members the plugin calls.
package com.atlassian.confluence.core;

public interface DateFormatter {
}
