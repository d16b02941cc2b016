// Stand-in for the Confluence API type com.atlassian.confluence.core.DateFormatter: only the members the plugin calls.
package com.atlassian.confluence.core;

import java.util.Date;

public interface DateFormatter {
    /** The date as the format of the site and the user writes it. */
    String format(Date date);
}
