/*
 * Exports the announcer's data during a cloud app migration. The migration framework calls
 * onStartAppMigration, which gathers the user-identity mapping for the transfer, reads every
 * notification and the global configuration from AnnouncerDataService, and writes them as one JSON
 * document to the transfer's app-data stream. The same plugin key is reported as both the server
 * and the cloud app key, and four access scopes are requested. Any failure during the export is
 * logged and rethrown.
 */
package com.norsabex.services;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.ao.AnnouncerDataService;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MigrationAssistantServiceImpl implements DiscoverableListener, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssistantServiceImpl.class);

    private PluginLicenseManager licenseManager;
    /**
     * Static, so every instance uses the service passed to the most recently constructed instance.
     */
    private static AnnouncerDataService announcerDataService;

    public MigrationAssistantServiceImpl(PluginLicenseManager pluginLicenseManager, AnnouncerDataService announcerDataService) {
        System.out.println("In MigrationAssistantServiceImpl constructor....");
        this.licenseManager = pluginLicenseManager;
        MigrationAssistantServiceImpl.announcerDataService = announcerDataService;
    }

    @Override
    public void onStartAppMigration(
            final AppCloudMigrationGateway gateway,
            final String transferId,
            final MigrationDetailsV1 migrationDetailsV1) {

        JSONObject announcerData = new JSONObject();

        System.out.println("Starting Announcer app migration");
        log.info("Starting Announcer app migration");

        try {
            Map<String, String> users = new HashMap<>();
            // Reads the "identity:user" mapping with a page size of 5000. The loop runs while
            // next() returns true and merges each page's mapping into users, so later pages
            // overwrite duplicate keys.
            PaginatedMapping paginatedMapping = gateway.getPaginatedMapping(transferId,"identity:user",5000);
            while(paginatedMapping.next()) {
                users.putAll(paginatedMapping.getMapping());
            }

            // Notifications come back as JSON objects and are collected into a list for the
            // notifications array.
            List<JSONObject> notificationsList = announcerDataService.getAllNotifications(licenseManager.getPluginKey(), users)
                    .stream().collect(Collectors.toList());
            // The payload has two top-level keys, notifications and globalConfiguration.
            announcerData.put("notifications", notificationsList);
            announcerData.put("globalConfiguration", announcerDataService.getGlobalConfiguration());

            log.info("Announcer Migration Data: " + announcerData.toString());
            System.out.println("Announcer Migration Data: " + announcerData.toString());
            System.out.println(announcerData.toString().getBytes());

            // Cloud feedback, if any, is only logged; the payload does not depend on it.
            gateway.getCloudFeedbackIfPresent(transferId).ifPresent(it -> log.info("Cloud feedback found"));

            // try-with-resources closes the app-data stream even if the write fails.
            try (OutputStream appData = gateway.createAppData(transferId)) {
                // The payload is written in a single write, encoded in UTF-8.
                appData.write(announcerData.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                JSONObject announcerMigrationException = new JSONObject().put("message", e.getMessage());
                announcerMigrationException.append("stacktrace", e.getStackTrace());

                log.error("Migration Exception: " + e.getMessage(), e);

                System.out.println("Migration Exception: " + e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // After logging, every failure, including a failed write, is rethrown as
            // IllegalStateException with the original exception as its cause.
            throw new IllegalStateException("Announcer app migration failed: " + e.getMessage(), e);
        }

        log.info("Announcer app migration ends");
        System.out.println("Announcer app migration ends");
    }

    @Override
    public String getCloudAppKey() {
        // Server and cloud keys are the same plugin key from the license manager.
        return licenseManager.getPluginKey();
    }

    @Override
    public String getServerAppKey() {
        return licenseManager.getPluginKey();
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Collected into a mutable HashSet holding the four scopes.
        return Stream.of(
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public void destroy() throws Exception {
        log.debug("destroying the migration assistance service instance");
    }

    /**
     * Nothing needs setting up after construction.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }
}
