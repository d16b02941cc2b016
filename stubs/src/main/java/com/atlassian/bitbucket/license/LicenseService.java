// Stand-in for the Bitbucket API type com.atlassian.bitbucket.license.LicenseService: only the members the plugin calls.
package com.atlassian.bitbucket.license;

import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;

public interface LicenseService {
    int getLicensedUsersCount();

    BitbucketServerLicense get();
}
