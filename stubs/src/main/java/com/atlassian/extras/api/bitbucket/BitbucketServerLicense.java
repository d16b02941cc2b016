// Stand-in for the licence API (Bitbucket) type com.atlassian.extras.api.bitbucket.BitbucketServerLicense: only the members the plugin calls.
package com.atlassian.extras.api.bitbucket;

import com.atlassian.extras.api.LicenseType;

public interface BitbucketServerLicense {
    String getServerId();

    LicenseType getLicenseType();

    int getMaximumNumberOfUsers();
}
