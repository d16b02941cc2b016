// Stand-in for the UPM API type com.atlassian.upm.api.license.HostLicenseInformation: the members CompatibilityHostLicenseInformation reads.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.util.Option;

public interface HostLicenseInformation {
    boolean isDataCenter();

    boolean isEvaluation();

    Option<String> getEdition();
}
