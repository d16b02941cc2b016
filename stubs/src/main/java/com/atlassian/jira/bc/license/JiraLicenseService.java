// Stand-in for the Jira API: the product's licences.
package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

public interface JiraLicenseService {
    Iterable<LicenseDetails> getLicenses();

    String getServerId();
}
