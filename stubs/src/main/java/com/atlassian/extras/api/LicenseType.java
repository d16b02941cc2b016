// Stand-in for the licence API type com.atlassian.extras.api.LicenseType: only the members the plugin calls (name(); DEVELOPER/TESTING are the names the plugin's analytics compare against; COMMERCIAL a host data licence's type).
package com.atlassian.extras.api;

public enum LicenseType {
    COMMERCIAL,
    DEVELOPER,
    TESTING
}
