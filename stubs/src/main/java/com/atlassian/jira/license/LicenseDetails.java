// Stand-in for the Jira API: one product licence.
package com.atlassian.jira.license;

public interface LicenseDetails {
    String getApplicationDescription();

    LicenseType getLicenseType();

    String getSupportEntitlementNumber();

    JiraLicense getJiraLicense();

    LicensedApplications getLicensedApplications();

    /** The licence type; only its name is read. */
    interface LicenseType {
        String name();
    }

    interface JiraLicense {
        int getMaximumNumberOfUsers();
    }
}
