// Stand-in for the Jira API: the applications a licence covers and their user limits.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public interface LicensedApplications {
    Set<ApplicationKey> getKeys();

    int getUserLimit(ApplicationKey key);
}
