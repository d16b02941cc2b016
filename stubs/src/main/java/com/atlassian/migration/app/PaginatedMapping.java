// Stand-in for the app migration API type com.atlassian.migration.app.PaginatedMapping: only the members the plugin calls.
package com.atlassian.migration.app;

import java.util.Map;

public interface PaginatedMapping {
    boolean next();

    Map<String, String> getMapping();
}
