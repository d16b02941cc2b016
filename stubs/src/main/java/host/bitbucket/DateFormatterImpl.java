// Stand-in Bitbucket: the date formatter; LONGAGE gives the age of a recent date (e.g. "5 minutes
// ago") and the date itself beyond a week, as the stand-in Jira's relative dates do.
package host.bitbucket;

import com.atlassian.bitbucket.util.DateFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import host.jira.DateTimeFormatterImpl;

import java.util.Date;

public class DateFormatterImpl implements DateFormatter {
    @Override
    public String formatDate(Date date, FormatType type) {
        // Ignores the type and always gives the relative form; Bitbucket formats each type
        // differently.
        return new DateTimeFormatterImpl().withStyle(DateTimeStyle.RELATIVE).format(date);
    }
}
