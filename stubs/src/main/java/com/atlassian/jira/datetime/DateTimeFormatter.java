// Stand-in for the Jira API: the user-aware date-time formatter.
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter {
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);
}
