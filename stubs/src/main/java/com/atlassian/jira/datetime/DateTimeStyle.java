// Stand-in for the Jira API: date-time display styles.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    RELATIVE
}
