// Stand-in for the SAL API type com.atlassian.sal.api.license.LicenseHandler: only the members the plugin calls.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
}
