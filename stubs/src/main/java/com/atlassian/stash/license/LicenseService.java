// Stand-in for the Stash API type com.atlassian.stash.license.LicenseService: only the members the plugin calls.
package com.atlassian.stash.license;

public interface LicenseService {
    int getLicensedUsersCount();
}
