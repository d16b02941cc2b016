// Stand-in for the licence API type com.atlassian.extras.api.confluence.ConfluenceLicense: only the members the plugin calls.
package com.atlassian.extras.api.confluence;

import com.atlassian.extras.api.LicenseType;

public interface ConfluenceLicense {
    LicenseType getLicenseType();

    int getLicenseVersion();

    int getMaximumNumberOfUsers();
}
