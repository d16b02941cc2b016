// Stand-in for the UPM compatibility type com.atlassian.upm.datacentercompatibility.HostLicenseInformation: only the members the plugin calls.
package com.atlassian.upm.datacentercompatibility;

import com.atlassian.upm.api.util.Option;

public interface HostLicenseInformation {
    boolean isDataCenter();

    boolean isEvaluation();

    Option<String> getEdition();
}
