// Stand-in for the Bitbucket API type com.atlassian.bitbucket.util.DateFormatter: only the members the plugin calls.
package com.atlassian.bitbucket.util;

import java.util.Date;

public interface DateFormatter {
    String formatDate(Date date, FormatType type);

    enum FormatType {
        LONGAGE
    }
}
