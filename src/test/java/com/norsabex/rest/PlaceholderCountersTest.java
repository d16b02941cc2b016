/*
 * Exercises announcement administration, the report pages and the scheduled jobs on hosts whose
 * license counters are placeholders. The tests share helpers from NotificationEndPointTest
 * (create, entry, listed, in) and from ScheduledJobsTest (send, move and the job keys). Each test
 * creates its own announcement and acts on the id it returns. Acknowledgements go through the
 * browser-style accept endpoint via ack, so they pass the plugin's own request handling instead of
 * being written to the store.
 */
package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norsabex.ao.AnonUser;
import host.Browser;
import host.HostTest;
import host.scheduler.HostCompatibilityPluginScheduler;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.NotificationEndPointTest.in;
import static com.norsabex.rest.NotificationEndPointTest.listed;
import static com.norsabex.rest.ScheduledJobsTest.CLEAN;
import static com.norsabex.rest.ScheduledJobsTest.TEMPORAL;
import static com.norsabex.rest.ScheduledJobsTest.move;
import static com.norsabex.rest.ScheduledJobsTest.send;
import static com.norsabex.rest.ScheduledJobsTest.tempActiveAfterActivationJob;
import static com.norsabex.servlets.AdminPagesTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin, report and job parts on the products whose license counters are placeholders (no users, groups or projects). */
@Tag("bamboo")
@Tag("fisheye")
class PlaceholderCountersTest extends HostTest {
    /**
     * Prefix of the admin servlet pages. It ends in a slash so that edit, list, preview and config
     * can be appended directly.
     */
    static final String PAGES = "/plugins/servlet/norsabex/admin/notifications/";

    static String ack(int id, String user, String guest) throws Exception {
        // With user null the request is anonymous and carries the guest cookie value. loadTime
        // lies 3000 ms in the past, as if the page had been open that long before the
        // acknowledgement.
        return send("/accept/accept", user, guest, "{\"id\":" + id + ",\"loadTime\":\"" + (System.currentTimeMillis() - 3000) + "\"}");
    }

    @Test
    void adminManagesAnnouncementsOverRest() throws Exception {
        int id = create(entry("Freeze", ""));
        assertEquals(200, call("PUT", REST + "/admin/notifications/" + id, "admin", entry("Freeze moved", "")).statusCode());
        assertEquals("Freeze moved", listed().get(String.valueOf(id)).get("title").asText());
        // A group filter naming a group the host does not have is refused with 400. The message
        // names both the notification title and the group.
        HttpResponse<String> refused = call("POST", REST + "/admin/notifications/", "admin",
                "[" + entry("Grouped", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\"") + "]");
        assertEquals(400, refused.statusCode());
        assertEquals("Validation failed for notification 'Grouped': 'developers' are not valid groups.", refused.body());
        assertEquals(200, call("DELETE", REST + "/admin/notifications/" + id, "admin", null).statusCode());
        // After DELETE the id no longer appears in the listing.
        assertNull(listed().get(String.valueOf(id)));
    }

    @Test
    void adminPagesOpenAndTheFormSaves() throws Exception {
        Browser admin = new Browser("admin");
        // id=-1 opens the empty form, and posting with id -1 saves a new announcement.
        String form = admin.get(PAGES + "edit?id=-1").body();
        assertTrue(form.contains("Only in these projects</label>"), form);
        // The anti-forgery token from the form's norsabexXsfr field must go with both the save and
        // the preview. The preview takes it under the name norsabexXsfrToken.
        String token = field(form, "norsabexXsfr");
        admin.post(PAGES + "edit", "id", "-1", "norsabexXsfr", token, "title", "Form made", "type", "banner", "format", "0", "contents", "x", "isActive", "true");
        // The save does not hand back the new id, so the id is found by title in the listing.
        // orElseThrow fails the test if nothing was stored.
        String id = listed().values().stream().filter(n -> n.get("title").asText().equals("Form made")).findFirst().orElseThrow().get("id").asText();
        assertTrue(admin.get(PAGES + "edit?id=" + id).body().contains("<option value=\"banner\" selected>"));
        assertTrue(admin.get(PAGES + "list").body().contains("<th>Active</th><td>"));
        // With format 1 the preview turns **Hi** into <strong>Hi</strong> and adds a Dismiss
        // button.
        String preview = admin.post(PAGES + "preview", "norsabexXsfrToken", token, "type", "banner", "format", "1", "htmlContents", "**Hi**", "messageTitle", "T").body();
        assertTrue(preview.contains("<strong>Hi</strong>") && preview.contains(">Dismiss</button>"), preview);
        // Placeholder counters show as a user count of -1 on the config page.
        assertTrue(admin.get(PAGES + "config").body().contains("<td id=\"user-count\">-1</td>"));
    }

    @Test
    void reportsListWhoAcknowledged() throws Exception {
        int id = create(entry("Report me", ""));
        for (String user : new String[]{"alice", "bob"}) {
            assertTrue(ack(id, user, null).contains("success"));
        }
        // alice and bob both acknowledged, so the report page counts 2 real users and the user
        // list says 2 users.
        assertTrue(call("GET", "/plugins/servlet/norsabex/report/notifications?id=" + id, "admin", null).body().contains("class=\"real-users\">2<"));
        assertTrue(call("GET", "/plugins/servlet/norsabex/admin/notification/user-list?notification=" + id, "admin", null).body().contains("<p>2 users acknowledged."));
        String paged = call("GET", REST + "/admin/report/" + id + "/1?startPage=1&endPage=-1&status=accepted&pageSize=10", "admin", null).body();
        // The paged report lists the newest acknowledgement first, so bob, who acknowledged
        // second, comes before alice.
        assertEquals("[bob, alice]", JSON.readTree(paged).findValuesAsText("username").toString());
        HttpResponse<String> csv = call("GET", REST + "/admin/report/" + id + "/export-csv", "admin", null);
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").orElse(""));
        // The CSV starts with the report title line and holds a row for alice.
        assertTrue(csv.body().startsWith("Activity report for Report me\n") && csv.body().contains("\nalice,"), csv.body());
    }

    @Test
    void activationAndAnonymousCleanUpJobsAreScheduledAndRun() throws Exception {
        HostCompatibilityPluginScheduler scheduler = host.get(HostCompatibilityPluginScheduler.class);
        // Both the activation job key and the anonymous clean-up key must be registered before
        // either is run.
        assertTrue(scheduler.jobKeys().containsAll(List.of(TEMPORAL, CLEAN)));
        // The window from in(1) to in(2) lies ahead, so the activation job leaves the announcement
        // inactive. Moving the start 60 s into the past lets the next run open it.
        int window = create(entry("Window", ",\"anonymous\":\"true\",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"toDateTime\":\"" + in(2) + "\"}"));
        assertEquals("false", tempActiveAfterActivationJob(window));
        move(window, 60_000, null);
        assertEquals("true", tempActiveAfterActivationJob(window));

        // A guest acknowledges under the cookie old-guest. Its AnonUser row is then back-dated 31
        // days so that the clean-up job treats it as expired.
        assertTrue(ack(window, null, "old-guest").contains("success"));
        ActiveObjects ao = host.get(ActiveObjects.class);
        AnonUser old = ao.find(AnonUser.class, "ANON_ID = ?", "old-guest")[0];
        old.setCreated(Date.from(Instant.now().minus(31, ChronoUnit.DAYS)));
        old.save();
        assertTrue(scheduler.runNow(CLEAN));
        // The clean-up deletes the guest row, yet the announcement still counts one anonymous
        // acknowledgement, so the count outlives the row.
        assertEquals(0, ao.find(AnonUser.class, "ANON_ID = ?", "old-guest").length);
        assertEquals("1", listed().get(String.valueOf(window)).get("num_anon").asText());
    }
}
