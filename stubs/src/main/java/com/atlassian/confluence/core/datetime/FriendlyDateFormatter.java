// Stand-in for the Confluence API type com.atlassian.confluence.core.datetime.FriendlyDateFormatter: only the members the plugin calls.
package com.atlassian.confluence.core.datetime;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.Message;

import java.util.Date;

public class FriendlyDateFormatter {
    private final Date now;
    private final DateFormatter dateFormatter;

    public FriendlyDateFormatter(Date now, DateFormatter dateFormatter) {
        this.now = now;
        this.dateFormatter = dateFormatter;
    }

    public Date getNow() {
        return now;
    }

    public DateFormatter getDateFormatter() {
        return dateFormatter;
    }

    public Message getFormatMessage(Date date) {
        throw new UnsupportedOperationException("not served by the stand-in host yet");
    }
}
