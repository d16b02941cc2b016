// Stand-in for the app migration API type com.atlassian.migration.app.gateway.MigrationDetailsV1: the plugin only receives it.
package com.atlassian.migration.app.gateway;

public interface MigrationDetailsV1 {
}
