// Stand-in for the Confluence API type com.atlassian.confluence.util.LicenseCalculator: only the members the plugin calls.
package com.atlassian.confluence.util;

public interface LicenseCalculator {
    int getNumberOfLicensedUsers();
}
