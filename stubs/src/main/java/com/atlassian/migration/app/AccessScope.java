// Stand-in for the app migration API type com.atlassian.migration.app.AccessScope: only the members the plugin calls.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
