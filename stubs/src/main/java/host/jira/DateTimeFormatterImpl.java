// Stand-in Jira: the date-time formatter; the RELATIVE style gives texts such as "5 minutes ago".
package host.jira;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormatterImpl implements DateTimeFormatter {
    private DateTimeStyle style;

    @Override
    public DateTimeFormatter forLoggedInUser() {
        return copy(style);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle newStyle) {
        return copy(newStyle);
    }

    @Override
    public String format(Date date) {
        if (date == null) {
            return "";
        }
        if (style == DateTimeStyle.RELATIVE) {
            long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
            boolean past = seconds >= 0;
            long abs = Math.abs(seconds);
            if (abs < 60) {
                return "just now";
            }
            if (abs < 3600) {
                return relative(abs / 60, "minute", past);
            }
            if (abs < 86400) {
                return relative(abs / 3600, "hour", past);
            }
            if (abs < 7 * 86400) {
                return relative(abs / 86400, "day", past);
            }
        }
        return new SimpleDateFormat("dd/MMM/yy h:mm a", Locale.ENGLISH).format(date);
    }

    private static String relative(long n, String unit, boolean past) {
        String amount = n + " " + unit + (n == 1 ? "" : "s");
        return past ? amount + " ago" : "in " + amount;
    }

    private DateTimeFormatterImpl copy(DateTimeStyle newStyle) {
        // Only the style is carried over; the logged-in user's time zone and locale, which Jira
        // applies here, are ignored, so dates come out in the JVM's default zone and in English.
        DateTimeFormatterImpl formatter = new DateTimeFormatterImpl();
        formatter.style = newStyle;
        return formatter;
    }
}
