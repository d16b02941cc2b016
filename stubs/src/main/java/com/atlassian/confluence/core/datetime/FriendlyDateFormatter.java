// Stand-in for the Confluence API type com.atlassian.confluence.core.datetime.FriendlyDateFormatter: only the members the plugin calls.
package com.atlassian.confluence.core.datetime;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.Message;

import java.util.Date;
import java.util.concurrent.TimeUnit;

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

    /** The date told from now: minutes ago within the last hour, else as the date formatter writes it (texts of GeneralUtil.getI18n()). */
    public Message getFormatMessage(Date date) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - date.getTime());
        // Only two wordings here; Confluence's formatter also uses hours-ago, yesterday and
        // similar wordings.
        return minutes >= 0 && minutes < 60 ? message("friendly.date.minutes.ago", minutes) : message("friendly.date", dateFormatter.format(date));
    }

    private static Message message(String key, Object... arguments) {
        return new Message() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public Object[] getArguments() {
                return arguments;
            }
        };
    }
}
