package com.norsabex.rest;

import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.NotificationEndPointTest.listed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** pam administers project ALPHA only; she is no site admin. */
@Tag("jira")
@Tag("confluence")
class ProjectNotificationEndPointTest extends HostTest {

    @Test
    void projectAdminManagesHisProjectsAnnouncementsOnlyWithDelegation() throws Exception {
        int alpha = create(entry("Alpha news", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]"));
        int beta = create(entry("Beta news", ",\"filterProjects\":true,\"targetProject\":[\"BETA\"]"));
        int everyone = create(entry("For all", ""));

        assertEquals(401, call("POST", REST + "/project-admin/reset/" + alpha, "pam", "{}").statusCode());
        assertEquals(401, call("DELETE", REST + "/project-admin/notifications/" + alpha, "pam", null).statusCode());

        assertEquals(200, call("POST", REST + "/global-config/project", "admin", "{\"value\":\"true\"}").statusCode());
        assertEquals(200, call("POST", REST + "/project-admin/reset/" + alpha, "pam", "{\"a\":\"b\"}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/reset/" + alpha, "bob", "{}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/reset/" + beta, "pam", "{}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/delete/" + everyone, "pam", "{}").statusCode());
        assertEquals(401, call("POST", REST + "/project-admin/notifications/", "pam", "[" + entry("Mine", "") + "]").statusCode());
        assertEquals(200, call("POST", REST + "/project-admin/delete/" + alpha, "pam", "{}").statusCode());
        assertNull(listed().get(String.valueOf(alpha)));

        assertEquals(200, call("POST", REST + "/global-config/project", "admin", "{\"value\":\"false\"}").statusCode());
        assertEquals(401, call("DELETE", REST + "/project-admin/notifications/" + beta, "alice", null).statusCode());
    }
}
