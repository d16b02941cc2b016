// Stand-in for the SAL API type com.atlassian.sal.api.ApplicationProperties: only the members the plugin calls.
package com.atlassian.sal.api;

import java.io.File;

public interface ApplicationProperties {
    File getHomeDirectory();

    String getVersion();
}
