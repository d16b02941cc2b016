// Stand-in for the UPM API type com.atlassian.upm.api.license.entity.LicenseType: the plugin only reads name(); no constant is used.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
}
