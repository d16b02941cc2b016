// Stand-in for the UPM compatibility type com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation: answers from the UPM host licence information it wraps.
package com.atlassian.upm.datacentercompatibility.impl;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

public final class CompatibilityHostLicenseInformation implements HostLicenseInformation {
    private final com.atlassian.upm.api.license.HostLicenseInformation hostLicenseInformation;

    public CompatibilityHostLicenseInformation(com.atlassian.upm.api.license.HostLicenseInformation hostLicenseInformation,
                                               LicenseHandler licenseHandler) {
        this.hostLicenseInformation = hostLicenseInformation;
    }

    @Override
    public boolean isDataCenter() {
        return hostLicenseInformation.isDataCenter();
    }

    @Override
    public boolean isEvaluation() {
        return hostLicenseInformation.isEvaluation();
    }

    @Override
    public Option<String> getEdition() {
        return hostLicenseInformation.getEdition();
    }
}
