/*
 * Checks the HTML report page and the list of users who acknowledged: their counts and averages,
 * their newest-first order, and who may open them. Acknowledgements are recorded through
 * NotificationService instead of HTTP, so the dwell times are exact. ghostAck writes the rows
 * itself to stand for a user missing from the directory. Other report tests reuse ack, ghostAck
 * and the two URL prefixes.
 */
package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.ao.NotificationUser;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("jira")
@Tag("bitbucket")
class ReportPagesTest extends HostTest {
    /**
     * Both prefixes end with the id parameter, so the announcement id is appended directly.
     */
    static final String REPORT = "/plugins/servlet/norsabex/report/notifications?id=";
    static final String USER_LIST = "/plugins/servlet/norsabex/admin/notification/user-list?notification=";

    static void ack(int id, String user, long dwell) {
        // Looks up the user's profile by name and confirms the announcement for it with the given
        // dwell in ms.
        host.get(NotificationService.class).confirmNotificationForUser(id, host.get(UserManager.class).getUserProfile(user), dwell);
    }

    /** An acknowledgement by a user who has since left the directory. */
    static void ghostAck(int id, String name) {
        ActiveObjects ao = host.get(ActiveObjects.class);
        // The user row gets the name as both user and key, and no directory user matches it.
        NotificationUser ghost = ao.create(NotificationUser.class);
        ghost.setUser(name);
        ghost.setUserKey(name);
        ghost.save();
        NotificationToNotificationUser link = ao.create(NotificationToNotificationUser.class);
        link.setNotification(host.get(NotificationService.class).getThisNotification(id));
        link.setNotificationUser(ghost);
        link.setAcceptDate(new Date());
        link.setDwellTime(1000L);
        link.save();
    }

    @Test
    @Tag("stash")
    void adminSeesWhoAcknowledgedAndTheirAverageDwellTimes() throws Exception {
        int id = create(entry("Report me", ",\"anonymous\":\"true\""));
        ack(id, "alice", 3000);
        ack(id, "bob", 5000);
        // An anonymous acknowledgement under the guest id visitor, with a dwell of 2000 ms.
        host.get(NotificationService.class).confirmNotificationForAnonymous(id, "visitor", 2000);

        String page = call("GET", REPORT + id, "admin", null).body();
        assertTrue(page.contains("<h1>Activity report for Report me</h1>"), page);
        // Real users average (3000 + 5000) / 2 = 4000 ms, shown as 4.00. The single guest averages
        // 2.00.
        assertTrue(page.contains("class=\"real-users\">2<") && page.contains("class=\"real-dwell\">4.00<"), page);
        assertTrue(page.contains("class=\"anon-users\">1<") && page.contains("class=\"anon-dwell\">2.00<"), page);
    }

    @Test
    void othersGetTheBreachPageUnlessTheyEditTheTargetProject() throws Exception {
        int id = create(entry("Admins only", ""));
        // For an announcement with no project target, bob, pam and an anonymous caller (null) all
        // get the security-breach page instead of an error status.
        for (String user : new String[]{"bob", "pam", null}) {
            assertTrue(call("GET", REPORT + id, user, null).body().contains("class=\"security-breach\""), user);
        }
        // An unknown id gets 404.
        assertEquals(404, call("GET", REPORT + 9999, "admin", null).statusCode());

        // With delegation on, pam sees ALPHA's report and user list while bob gets 403. Delegation
        // is switched off again at the end.
        assertEquals(200, call("POST", "/rest/announcer/1.0/global-config/project", "admin", "{\"value\":\"true\"}").statusCode());
        int alpha = create(entry("Alpha only", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]"));
        assertTrue(call("GET", REPORT + alpha, "pam", null).body().contains("<h1>Activity report for Alpha only</h1>"));
        assertEquals(200, call("GET", USER_LIST + alpha, "pam", null).statusCode());
        assertEquals(403, call("GET", USER_LIST + alpha, "bob", null).statusCode());
        assertEquals(200, call("POST", "/rest/announcer/1.0/global-config/project", "admin", "{\"value\":\"false\"}").statusCode());
    }

    @Test
    @Tag("confluence")
    void userListShowsWhoAcknowledgedNewestFirst() throws Exception {
        int id = create(entry("Listed", ""));
        ack(id, "bob", 1500);
        // The pause keeps the two acceptance times apart so that the order is decided.
        Thread.sleep(5);
        ack(id, "alice", 2500);

        String list = call("GET", USER_LIST + id, "admin", null).body();
        assertTrue(list.contains("<p>2 users acknowledged."), list);
        // Each row holds the username, the full name and a date. alice acknowledged later, so her
        // row must come first.
        int alice = list.indexOf("<td>alice</td><td>Alice Able</td><td>20");
        int bob = list.indexOf("<td>bob</td><td>Bob Baker</td><td>20");
        assertTrue(alice > 0 && bob > alice, list);
        // alice's dwell of 2500 appears in its own cell.
        assertTrue(list.contains("</td><td>2500</td>"), list);
        assertEquals(403, call("GET", USER_LIST + id, "bob", null).statusCode());
    }
}
