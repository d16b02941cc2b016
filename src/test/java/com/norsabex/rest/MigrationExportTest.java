/*
 * Checks the data exported for a cloud migration: each announcement with the users who
 * acknowledged it, keyed by their cloud ids, plus the global configuration. The export starts
 * through the host's migration endpoint as an admin. Its response body is also written under the
 * host home as migration/<transferId>.json. A second test gives the migration listener a gateway
 * whose every call throws, and expects that error to reach the caller.
 */
package com.norsabex.rest;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.fasterxml.jackson.databind.JsonNode;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The cloud migration's app data, started through the host as the product would start it. */
@Tag("jira")
class MigrationExportTest extends HostTest {

    @Test
    void exportHoldsEachAnnouncementWithItsAcknowledgingUsersByCloudIdAndTheConfiguration() throws Exception {
        int banner = UserAnnouncementsTest.announce("Maintenance", "banner", "");
        int flag = UserAnnouncementsTest.announce("Release", "flag", "");
        UserAnnouncementsTest.change(flag, n -> n.setType(null)); // as REST saves it when no type is given
        for (String user : new String[]{"alice", "bob"}) {
            // The loadTime is set two seconds back, so each acceptance comes 2000 ms after its
            // load.
            String accept = "{\"id\":" + banner + ",\"loadTime\":\"" + (System.currentTimeMillis() - 2000) + "\"}";
            assertEquals("success", json(call("POST", REST + "/accept/accept", user, accept)).get("status").asText());
        }
        // The flag gets alice's acknowledgement and two from ghost users, who, as the assertion
        // below shows, have no cloud id.
        ReportPagesTest.ack(flag, "alice", 1000);
        ReportPagesTest.ghostAck(flag, "ghost1");
        ReportPagesTest.ghostAck(flag, "ghost2");
        // A non-admin gets 403 for the same export.
        assertEquals(403, call("POST", "/host/migration?transferId=t-1", "bob", null).statusCode());

        HttpResponse<String> response = call("POST", "/host/migration?transferId=t-1", "admin", null);
        assertEquals(200, response.statusCode(), response.body());
        // The file written for transfer t-1 holds exactly the response body.
        assertEquals(response.body(), Files.readString(host.home.resolve("migration/t-1.json")));
        JsonNode export = json(response);
        assertEquals(2, export.get("notifications").size());
        for (JsonNode record : export.get("notifications")) {
            JsonNode notification = record.get("defaultObj");
            // Each record's type is "notification#id#" followed by the announcement's own id.
            assertEquals("notification#id#" + notification.get("id").asInt(), record.get("recordtype").asText());
            if (notification.get("id").asInt() == banner) {
                assertEquals("dialog", notification.get("type").asText(), "a banner is a dialog on the cloud");
                JsonNode ackUsers = notification.get("ackUsers");
                assertEquals(2, ackUsers.size(), ackUsers.toString());
                // alice's value is at least 2000, matching the two seconds between her load and
                // her acceptance.
                assertTrue(ackUsers.get(host.data.user("alice").cloudId).asLong() >= 2000, ackUsers.toString());
                assertTrue(ackUsers.has(host.data.user("bob").cloudId), ackUsers.toString());
            } else {
                assertEquals(flag, notification.get("id").asInt());
                // path gives a missing node instead of null, so a flag without ackUsers fails this
                // assertion rather than throwing.
                assertTrue(notification.path("ackUsers").has(host.data.user("alice").cloudId), "kept beside two users without a cloud id: " + notification);
            }
        }
        assertEquals("configuration", export.get("globalConfiguration").get("recordtype").asText());
        // The configuration record must carry a mutePeriod of 240.
        assertEquals(240, export.get("globalConfiguration").get("defaultObj").get("mutePeriod").asInt());
    }

    @Test
    void aMigrationThatFailsEndsInAnErrorForTheMigrationService() {
        // Every gateway method throws, so any step of the migration fails at its first call.
        AppCloudMigrationGateway down = new AppCloudMigrationGateway() {
            public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
                throw new IllegalStateException("The migration service is down");
            }

            public Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId) {
                throw new IllegalStateException("The migration service is down");
            }

            public OutputStream createAppData(String transferId) {
                throw new IllegalStateException("The migration service is down");
            }
        };
        // The listener is started as the product would start it, with empty migration details, and
        // must let IllegalStateException through.
        assertThrows(IllegalStateException.class,
                () -> host.get(DiscoverableListener.class).onStartAppMigration(down, "t-2", new MigrationDetailsV1() { }));
    }
}
