/*
 * Checks that a project admin may manage an announcement only when it targets projects they
 * administer, and only while the global project-delegation setting is on. Delegation is switched
 * through the global-config endpoint as admin and switched off again at the end of each test. The
 * second test adds alice to ALPHA's live role list and restores that list in a finally block, so
 * later tests see the host's original administrators.
 */
package com.norsabex.rest;

import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.NotificationEndPointTest.listed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** pam administers project ALPHA only; she is no site admin. */
@Tag("jira")
@Tag("confluence")
class ProjectNotificationEndPointTest extends HostTest {

    @Test
    void projectAdminManagesHisProjectsAnnouncementsOnlyWithDelegation() throws Exception {
        int alpha = create(entry("Alpha news", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]"));
        int beta = create(entry("Beta news", ",\"filterProjects\":true,\"targetProject\":[\"BETA\"]"));
        int everyone = create(entry("For all", ""));

        // With delegation off, pam gets 401 even for the announcement aimed at her own project.
        assertEquals(401, call("POST", REST + "/project-admin/reset/" + alpha, "pam", "{}").statusCode());
        assertEquals(401, call("DELETE", REST + "/project-admin/notifications/" + alpha, "pam", null).statusCode());

        assertEquals(200, call("POST", REST + "/global-config/project", "admin", "{\"value\":\"true\"}").statusCode());
        // Once delegation is on, pam may reset ALPHA's announcement, and an arbitrary JSON body
        // still gets 200.
        assertEquals(200, call("POST", REST + "/project-admin/reset/" + alpha, "pam", "{\"a\":\"b\"}").statusCode());
        // Still refused: a user who does not administer ALPHA, BETA's announcement, an
        // announcement with no project target, and creating a new one through the project-admin
        // path.
        assertEquals(401, call("POST", REST + "/project-admin/reset/" + alpha, "bob", "{}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/reset/" + beta, "pam", "{}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/delete/" + everyone, "pam", "{}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/notifications/", "pam", "[" + entry("Mine", "") + "]").statusCode());
        // Deleting through the POST delete path removes the announcement from the listing.
        assertEquals(200, call("POST", REST + "/project-admin/delete/" + alpha, "pam", "{}").statusCode());
        assertNull(listed().get(String.valueOf(alpha)));

        assertEquals(200, call("POST", REST + "/global-config/project", "admin", "{\"value\":\"false\"}").statusCode());
        // With delegation off again, alice's DELETE is refused.
        assertEquals(401, call("DELETE", REST + "/project-admin/notifications/" + beta, "alice", null).statusCode());
    }

    @Test
    void aProjectAdminOfEveryTargetedProjectManagesTheirSharedAnnouncement() throws Exception {
        int both = create(entry("Alpha and beta", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\",\"BETA\"]"));
        // This is the host's live role list, so adding to it changes ALPHA's administrators for
        // every later call until the finally block removes alice.
        List<String> alphaAdmins = host.data.project("ALPHA").roles.get("Administrators");
        call("POST", REST + "/global-config/project", "admin", "{\"value\":\"true\"}");
        alphaAdmins.add("alice");
        try {
            // pam administers ALPHA but not BETA, so she is refused for an announcement aimed at
            // both. alice, once in ALPHA's Administrators, is let through.
            assertEquals(401, call("POST", REST + "/project-admin/reset/" + both, "pam", "{}").statusCode(), "pam edits ALPHA only");
            assertEquals(200, call("POST", REST + "/project-admin/reset/" + both, "alice", "{}").statusCode());
            assertTrue(call("GET", ReportPagesTest.REPORT + both, "alice", null).body().contains("Activity report for Alpha and beta"));
            assertEquals(200, call("GET", ReportPagesTest.USER_LIST + both, "alice", null).statusCode());
            // The user-list page refuses pam with 403, where the REST paths answer 401.
            assertEquals(403, call("GET", ReportPagesTest.USER_LIST + both, "pam", null).statusCode());
            assertEquals(200, call("DELETE", REST + "/project-admin/notifications/" + both, "alice", null).statusCode());
            assertNull(listed().get(String.valueOf(both)));
        } finally {
            alphaAdmins.remove("alice");
            call("POST", REST + "/global-config/project", "admin", "{\"value\":\"false\"}");
        }
    }
}
