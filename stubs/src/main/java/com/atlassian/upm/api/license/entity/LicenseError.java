// Stand-in for the UPM API type com.atlassian.upm.api.license.entity.LicenseError: only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
