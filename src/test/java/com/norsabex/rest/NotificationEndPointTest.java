/*
 * Covers the admin REST endpoints for announcements: batch creation, listing, update, deletion,
 * status switches, enable-all and reset, plus the checks that reject invalid entries. Static
 * helpers here build an entry's JSON, create it, list every announcement by id and format times
 * some days ahead; other test classes reuse them. The list is keyed by id text, so a test finds
 * its own announcement whatever else is stored. The recurrence tests read the host scheduler,
 * where each announcement's reset job uses the announcement id as its job id.
 */
package com.norsabex.rest;

import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import host.HostTest;
import host.scheduler.HostSchedulerService;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("jira")
@Tag("bitbucket")
@Tag("confluence")
class NotificationEndPointTest extends HostTest {
    /**
     * Recurrence times have minute precision and no seconds.
     */
    static final String FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * One announcement's JSON with fixed contents, format, type, displayType and isActive. extra
     * goes before the closing brace, so it must begin with a comma or be empty.
     */
    static String entry(String title, String extra) {
        return "{\"title\":\"" + title + "\",\"contents\":\"<b>Hello</b>\",\"format\":\"0\",\"type\":\"dialog\",\"displayType\":\"2\",\"isActive\":\"true\"" + extra + "}";
    }

    /**
     * The endpoint takes a batch, so the entry is wrapped in a one-element array. The id comes
     * from the first element of the answer, after a 200 has been asserted.
     */
    static int create(String entry) throws Exception {
        HttpResponse<String> response = call("POST", REST + "/admin/notifications/", "admin", "[" + entry + "]");
        assertEquals(200, response.statusCode(), response.body());
        return json(response).get(0).get("id").asInt();
    }

    /**
     * Lists as admin and indexes by id text; get on a removed id returns null, which the tests use
     * to prove a deletion.
     */
    static Map<String, JsonNode> listed() throws Exception {
        Map<String, JsonNode> byId = new HashMap<>();
        json(call("GET", REST + "/admin/notifications/", "admin", null)).forEach(n -> byId.put(n.get("id").asText(), n));
        return byId;
    }

    /**
     * Local time now plus the given days: in(-1) is yesterday, in(1) tomorrow.
     */
    static String in(int days) {
        return LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern(FORMAT));
    }

    @Test
    @Tag("stash")
    void adminCreatesListsUpdatesAndDeletes() throws Exception {
        // Projects are sent as a JSON array and groups as one comma-separated string.
        int id = create(entry("Maintenance", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\",\"BETA\"],\"filterGroups\":\"true\",\"targetGroup\":\"developers,support\""));
        JsonNode stored = listed().get(String.valueOf(id));
        assertEquals("Maintenance", stored.get("title").asText());
        // The list gives projects as list text, "[ALPHA, BETA]", but groups exactly as they were
        // sent.
        assertEquals("[ALPHA, BETA]", stored.get("target_project").asText());
        assertEquals("developers,support", stored.get("group_target").asText());
        // An active entry without recurrence is temporarily active at once.
        assertEquals("true", stored.get("temp_active").asText());

        // PUT replaces the whole entry: afterwards the project target left out of this body reads
        // "null".
        HttpResponse<String> updated = call("PUT", REST + "/admin/notifications/" + id, "admin",
                entry("Maintenance moved", ",\"filterUser\":true,\"targetUser\":[\"alice\"]"));
        assertEquals(200, updated.statusCode(), updated.body());
        stored = listed().get(String.valueOf(id));
        assertEquals("Maintenance moved", stored.get("title").asText());
        assertEquals("[alice]", stored.get("target_user").asText());
        assertEquals("null", stored.get("target_project").asText());

        assertEquals(200, call("DELETE", REST + "/admin/notifications/" + id, "admin", null).statusCode());
        assertNull(listed().get(String.valueOf(id)));
        // Once removed, the id answers 404 to both a second delete and an update.
        assertEquals(404, call("DELETE", REST + "/admin/notifications/" + id, "admin", null).statusCode());
        assertEquals(404, call("PUT", REST + "/admin/notifications/" + id, "admin", entry("x", "")).statusCode());

        int other = create(entry("Second", ""));
        // The POST form of delete takes a reason and echoes it in its answer.
        HttpResponse<String> deleted = call("POST", REST + "/admin/delete/" + other, "admin", "{\"reason\":\"old\"}");
        assertEquals("old", json(deleted).get("reason").asText());
        assertNull(listed().get(String.valueOf(other)));
    }

    @Test
    @Tag("stash")
    void onlyAdminsManageAnnouncements() throws Exception {
        int id = create(entry("Admins only", ""));
        // Every admin endpoint must refuse both a non-admin and a call with no user with 401.
        for (String user : new String[]{"bob", null}) {
            assertEquals(401, call("GET", REST + "/admin/notifications/", user, null).statusCode());
            assertEquals(401, call("POST", REST + "/admin/notifications/", user, "[" + entry("x", "") + "]").statusCode());
            assertEquals(401, call("PUT", REST + "/admin/notifications/" + id, user, entry("x", "")).statusCode());
            assertEquals(401, call("DELETE", REST + "/admin/notifications/" + id, user, null).statusCode());
            assertEquals(401, call("POST", REST + "/admin/enable-all", user, "{}").statusCode());
            assertEquals(401, call("PUT", REST + "/admin/notifications/status", user, "[{\"" + id + "\":false}]").statusCode());
            assertEquals(401, call("POST", REST + "/admin/reset/" + id, user, "{}").statusCode());
        }
        assertEquals("true", json(call("GET", REST + "/admin/is-user-admin", "admin", null)).get("isAdmin").asText());
        assertEquals("false", json(call("GET", REST + "/admin/is-user-admin", "bob", null)).get("isAdmin").asText());
        // all-groups gives an admin all four groups, bob only his two, and no user a 401.
        assertEquals(4, json(call("GET", REST + "/admin/all-groups", "admin", null)).size());
        assertEquals("[\"developers\",\"jira-software-users\"]", call("GET", REST + "/admin/all-groups", "bob", null).body());
        assertEquals(401, call("GET", REST + "/admin/all-groups", null, null).statusCode());
    }

    @Test
    void invalidEntriesAreRefusedWithTheirMessage() throws Exception {
        // Each case holds a fragment and a text that the error must contain; an empty text checks
        // only the common prefix. The cases are an unknown group, project or user, a user target
        // with anonymous, a start in the past, an end before the start, a missing start, a start
        // without end or runIndefinitely, an unparsable start, a zero duration, an unknown
        // frequency type, an unknown weekday, day 32 of a month, hour 25, and two custom
        // recurrences at once.
        String[][] cases = {
                {",\"filterGroups\":\"true\",\"targetGroup\":\"developers,ghosts\"", "'ghosts' are not valid groups"},
                {",\"filterProjects\":true,\"targetProject\":[\"NOPE\"]", "NOPE"},
                {",\"filterUser\":true,\"targetUser\":[\"nobody\"]", "nobody"},
                {",\"filterUser\":true,\"targetUser\":[\"alice\"],\"anonymous\":\"true\"", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(-1) + "\",\"toDateTime\":\"" + in(2) + "\"}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(2) + "\",\"toDateTime\":\"" + in(1) + "\"}", ""},
                {",\"recurrence\":{\"toDateTime\":\"" + in(1) + "\"}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\"}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"tomorrow\",\"runIndefinitely\":true}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,\"customRecurrence\":{\"dailyRecurrence\":{\"frequencyType\":\"days\",\"duration\":0}}}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,\"customRecurrence\":{\"dailyRecurrence\":{\"frequencyType\":\"years\",\"duration\":2}}}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,\"customRecurrence\":{\"selectiveWeekRecurrence\":{\"recurrenceType\":\"weekly\",\"recurrenceDay\":\"funday\"}}}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,\"customRecurrence\":{\"selectiveWeekRecurrence\":{\"recurrenceType\":\"monthly\",\"recurrenceDay\":\"32\"}}}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,\"customRecurrence\":{\"customWeekRecurrence\":{\"fromHours\":\"25:00\",\"toHours\":\"10:00\",\"weekdays\":[\"monday\"]}}}", ""},
                {",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,\"customRecurrence\":{\"dailyRecurrence\":{\"frequencyType\":\"days\",\"duration\":2},"
                        + "\"selectiveWeekRecurrence\":{\"recurrenceType\":\"weekly\",\"recurrenceDay\":\"monday\"}}}", ""},
        };
        // Counted first, so the end of the test can show that no failed batch stored anything.
        int before = listed().size();
        for (String[] invalid : cases) {
            // Each batch pairs a valid Fine entry with the broken one; the 400 and the unchanged
            // count show that the whole batch is refused, Fine included.
            HttpResponse<String> response = call("POST", REST + "/admin/notifications/", "admin", "[" + entry("Fine", "") + "," + entry("Broken", invalid[0]) + "]");
            assertEquals(400, response.statusCode(), invalid[0]);
            assertTrue(response.body().startsWith("Validation failed for notification 'Broken'") && response.body().contains(invalid[1]), response.body());
        }
        assertEquals(before, listed().size());
    }

    @Test
    void customRecurrenceSchedulesItsResetJob() throws Exception {
        // The start is tomorrow's date, the first 10 characters of in(1), at 09:30, and the
        // announcement repeats weekly on Friday.
        int weekly = create(entry("Weekly", ",\"recurrence\":{\"fromDateTime\":\"" + in(1).substring(0, 10) + " 09:30\",\"runIndefinitely\":true,"
                + "\"customRecurrence\":{\"selectiveWeekRecurrence\":{\"recurrenceType\":\"weekly\",\"recurrenceDay\":\"friday\"}}}"));
        HostSchedulerService scheduler = host.get(HostSchedulerService.class);
        Calendar next = Calendar.getInstance();
        // The reset job's id is the announcement id as text.
        next.setTime(scheduler.nextRunTime(JobId.of(String.valueOf(weekly))));
        assertEquals(Calendar.FRIDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));

        int hours = create(entry("Office hours", ",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,"
                + "\"customRecurrence\":{\"customWeekRecurrence\":{\"fromHours\":\"08:15\",\"toHours\":\"17:00\",\"weekdays\":[\"Monday\",\"Wednesday\"]}}}"));
        next.setTime(scheduler.nextRunTime(JobId.of(String.valueOf(hours))));
        // The next run falls on one of the two listed weekdays at hour 8, taken from fromHours
        // 08:15.
        assertTrue(next.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || next.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));

        // A capitalised recurrence type is accepted and, as the listing below shows, stored in
        // lowercase.
        int capitals = create(entry("Capitals", ",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"runIndefinitely\":true,"
                + "\"customRecurrence\":{\"selectiveWeekRecurrence\":{\"recurrenceType\":\"Weekly\",\"recurrenceDay\":\"friday\"}}}"));
        next.setTime(scheduler.nextRunTime(JobId.of(String.valueOf(capitals))));
        assertEquals(Calendar.FRIDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals("weekly", listed().get(String.valueOf(capitals)).get("recurrence").get("customRecurrence").get("selectiveWeekRecurrence").get("recurrenceType").asText());

        assertEquals(200, call("DELETE", REST + "/admin/notifications/" + weekly, "admin", null).statusCode());
        // Deleting an announcement removes its job, while another announcement's job stays
        // scheduled.
        assertNull(scheduler.nextRunTime(JobId.of(String.valueOf(weekly))));
        assertNotNull(scheduler.getJobDetails(JobId.of(String.valueOf(hours))));
    }

    @Test
    @Tag("stash")
    void enableAllStatusAndResetChangeWhatTheySay() throws Exception {
        // Created inactive by swapping the isActive text in the built JSON.
        int id = create(entry("Switched", "").replace("\"isActive\":\"true\"", "\"isActive\":\"false\""));
        assertEquals("false", listed().get(String.valueOf(id)).get("temp_active").asText());

        assertEquals(200, call("POST", REST + "/admin/enable-all", "admin", "{}").statusCode());
        JsonNode stored = listed().get(String.valueOf(id));
        assertEquals("true", stored.get("active").asText());
        assertEquals("true", stored.get("temp_active").asText());

        // The status body is an array of objects mapping id to flag; false clears both active and
        // temp_active.
        assertEquals(200, call("PUT", REST + "/admin/notifications/status", "admin", "[{\"" + id + "\":false}]").statusCode());
        stored = listed().get(String.valueOf(id));
        assertEquals("false", stored.get("active").asText());
        assertEquals("false", stored.get("temp_active").asText());
        // Turned back on so that bob can accept it.
        call("PUT", REST + "/admin/notifications/status", "admin", "[{\"" + id + "\":true}]");

        // loadTime is set 1.5 s back, as an acceptance after the page has loaded would send it.
        String accept = "{\"id\":" + id + ",\"loadTime\":\"" + (new Date().getTime() - 1500) + "\"}";
        assertEquals("success", json(call("POST", REST + "/accept/accept", "bob", accept)).get("status").asText());
        assertEquals(1, acknowledgements(id));
        // Reset clears the acknowledgements, so the count goes from 1 to 0.
        assertEquals(200, call("POST", REST + "/admin/reset/" + id, "admin", "{}").statusCode());
        assertEquals(0, acknowledgements(id));
    }

    /**
     * Scans the dashboard's active list, limit 100 from offset 0, for the id and returns its
     * ackedUserCount. An id outside those first 100 active entries fails with AssertionError.
     */
    static int acknowledgements(int id) throws Exception {
        for (JsonNode n : json(call("GET", REST + "/dashboard/notifications/?limit=100&offset=0&active=true", "admin", null))) {
            if (n.get("id").asInt() == id) {
                return n.get("ackedUserCount").asInt();
            }
        }
        throw new AssertionError("not listed: " + id);
    }
}
