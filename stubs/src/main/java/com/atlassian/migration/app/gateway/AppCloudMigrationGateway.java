// Stand-in for the app migration API type com.atlassian.migration.app.gateway.AppCloudMigrationGateway: only the members the plugin calls.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.PaginatedMapping;

import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;

public interface AppCloudMigrationGateway {
    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);

    Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId);

    OutputStream createAppData(String transferId);
}
