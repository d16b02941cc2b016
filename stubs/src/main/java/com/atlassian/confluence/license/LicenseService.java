// Stand-in for the Confluence API type com.atlassian.confluence.license.LicenseService: only the members the plugin calls.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public interface LicenseService {
    ConfluenceLicense retrieve();
}
