// Stand-in for the UPM API type com.atlassian.upm.api.license.entity.PluginLicense: only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();

    LicenseType getLicenseType();

    Option<String> getSupportEntitlementNumber();

    boolean isEvaluation();

    boolean isMaintenanceExpired();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();
}
