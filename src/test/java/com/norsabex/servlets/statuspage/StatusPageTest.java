/*
 * Drives the status-page import from end to end. An admin saves the API token, then posts
 * configurations that map incident statuses of one status page to an announcement type, a lifetime
 * and targets. Incidents are posted to the outside status API and pulled in by running the
 * scheduled scan job at once. Helpers find configurations and announcements by their exact title,
 * so each title must be unique across the tests. The shared admin browser and the saved token are
 * set once before all tests, and a test that changes the token restores it in a finally block.
 */
package com.norsabex.servlets.statuspage;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsabex.ao.NotificationService;
import host.Browser;
import host.HostTest;
import host.outside.StatusPageApi;
import host.scheduler.HostCompatibilityPluginScheduler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("jira")
class StatusPageTest extends HostTest {
    /**
     * Prefix for the token, config, validate, list and incident pages.
     */
    private static final String PAGES = "/plugins/servlet/norsabex/admin/statuspage";
    private static Browser admin;

    @BeforeAll
    static void token() throws Exception {
        // Static, so every helper posts as this one logged-in admin, and every test relies on the
        // token saved here.
        admin = new Browser("admin");
        saveToken("sp-token");
    }

    static HttpResponse<String> saveToken(String token) throws Exception {
        // The base URL points at the outside API's pages endpoint. The first test later reads this
        // polling frequency of 60 back unchanged.
        return admin.post(PAGES + "/token", "baseUrl", host.outside(StatusPageApi.NAME).url() + "/v1/pages/", "apiToken", token,
                "pollingFreq", "60", "announcementPrefix", "More on the");
    }

    /** Adds an incident to the page of the stand-in API (incident null), or an update to the incident; answers its id. */
    static String incident(String page, String incident, String status, String body) throws Exception {
        return incident(page, incident, status, body, null);
    }

    /** As above, at the given time (null: now). */
    static String incident(String page, String incident, String status, String body, Instant at) throws Exception {
        // For page main and no incident this is /v1/pages/main/incidents.json. With incident x it
        // is /v1/pages/main/incidents/x.json, which adds an update to x.
        String path = "/v1/pages/" + page + "/incidents" + (incident == null ? "" : "/" + incident) + ".json";
        // Uses the same token that the setup saved.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.outside(StatusPageApi.NAME).url() + path))
                .header("Authorization", "OAuth sp-token")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + body + "\",\"status\":\"" + status + "\",\"body\":\"" + body + "\""
                        + (at == null ? "" : ",\"updated_at\":\"" + at.truncatedTo(ChronoUnit.MILLIS) + "\"") + "}")).build();
        return JSON.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).get("id").asText();
    }

    static void scan() {
        // Runs the job keyed STATUS_PAGE :  at once instead of waiting for the polling period, and
        // fails if runNow reports false.
        assertTrue(host.get(HostCompatibilityPluginScheduler.class).runNow("STATUS_PAGE : "));
    }

    /** Posts the configuration form (name, page, then more fields); answers the configuration's id. */
    static int config(String name, String page, String... fields) throws Exception {
        // The name also serves as the description, and notificationType is always 1. The extra
        // name/value pairs follow in order, so a field given twice, such as statuses, is sent
        // twice.
        List<String> form = new ArrayList<>(List.of("name", name, "description", name, "status-pages", page, "notificationType", "1"));
        form.addAll(Arrays.asList(fields));
        // A saved form answers with a 302 redirect; any other answer fails the test before the
        // lookup.
        assertEquals(302, admin.post(PAGES + "/config", form.toArray(new String[0])).statusCode());
        // The configuration is found by exact title in the REST list. The first match wins, and -1
        // means no configuration had that title.
        for (JsonNode config : list()) {
            if (config.get("title").asText().equals(name)) {
                return config.get("id").asInt();
            }
        }
        return -1;
    }

    static JsonNode list() throws Exception {
        return json(call("GET", REST + "/statuspage/list", "admin", null));
    }

    static JsonNode configJson(int id) throws Exception {
        return JSON.readTree(admin.get(PAGES + "/config?ID=" + id).body());
    }

    /** The announcement with this title, or null. */
    static JsonNode announcement(String title) throws Exception {
        for (JsonNode notification : json(call("GET", REST + "/admin/notifications/", "admin", null))) {
            if (notification.get("title").asText().equals(title)) {
                return notification;
            }
        }
        return null;
    }

    @Test
    void tokenSaveShowsTheApiPagesOrTheErrorText() throws Exception {
        // A wrong token makes the list page show the error text. The finally block saves the good
        // token back, so the other tests can still reach the API.
        try {
            saveToken("wrong");
            assertTrue(admin.get(PAGES + "/configs/list").body().contains("Error while contacting StatusPage.io."));
        } finally {
            saveToken("sp-token");
        }
        String page = admin.get(PAGES + "/configs/list").body();
        assertTrue(page.contains("Main site (main)") && page.contains("Public API (api)"), page);
        // Saving a token also schedules the scan job.
        assertTrue(host.get(HostCompatibilityPluginScheduler.class).jobKeys().contains("STATUS_PAGE : "));
        // A blank polling frequency is refused with 400, and the next line shows that the stored
        // 60 stays.
        assertEquals(400, admin.post(PAGES + "/token", "baseUrl", host.outside(StatusPageApi.NAME).url() + "/v1/pages/", "apiToken", "sp-token",
                "pollingFreq", "", "announcementPrefix", "More on the").statusCode());
        assertEquals("60", JSON.readTree(admin.get(PAGES + "/token").body()).get("pollingFreq").asText(), "a blank frequency is not saved");
    }

    @Test
    void configurationsAreCreatedValidatedEditedReorderedAndDeleted() throws Exception {
        // Projects are given as key#name, here ALPHA#Alpha.
        int mail = config("Mail", "mail", "active", "on", "announcementType", "flag", "eol", "3d", "statuses", "investigating", "projects", "ALPHA#Alpha");
        assertEquals(200, admin.get(PAGES + "/validate?name=Mobile&status-pages=mobile&method=CREATE").statusCode());
        // A name that differs from Mail only in case conflicts with 409, and reusing the page mail
        // gives 500. An update may keep its own name and page, so it passes.
        assertEquals(409, admin.get(PAGES + "/validate?name=mail&status-pages=mobile&method=CREATE").statusCode());
        assertEquals(500, admin.get(PAGES + "/validate?name=Mobile&status-pages=mail&method=CREATE").statusCode());
        assertEquals(200, admin.get(PAGES + "/validate?name=Mail&status-pages=mail&method=UPDATE&configId=" + mail).statusCode());
        Browser alice = new Browser("alice");
        assertEquals(403, alice.get(PAGES + "/config?ID=" + mail).statusCode(), "a plain user reads no configuration");
        assertEquals(403, alice.post(PAGES + "/config", "configId", "" + mail, "type", "DELETE").statusCode());
        assertTrue(ids().contains(mail), "nor deletes one");
        // Neither post sends active, so both configurations are inactive. Spare reuses Mobile's
        // page, and the form post accepts it, because validate is a separate request.
        int mobile = config("Mobile", "mobile", "announcementType", "banner", "eol", "2h", "statuses", "identified");
        int spare = config("Spare", "mobile", "announcementType", "banner", "eol", "2h", "statuses", "identified");

        // An update repeats name and page and adds configId and type UPDATE. Here Mail moves to
        // page mobile, type dialog and project BETA.
        config("Mail", "mobile", "configId", "" + mail, "type", "UPDATE", "active", "on", "announcementType", "dialog", "eol", "1d",
                "statuses", "monitoring", "projects", "BETA#Beta");
        JsonNode edited = configJson(mail);
        assertEquals("mobile", edited.get("pages").asText());
        assertEquals("dialog", edited.get("announcementType").asText());
        assertEquals("[\"BETA#Beta\"]", edited.get("projects").toString());
        assertEquals("[\"monitoring\"]", edited.get("statuses").toString());
        // all-projects still offers ALPHA#Alpha to choose from, while projects holds only the
        // selection.
        assertTrue(edited.get("all-projects").toString().contains("ALPHA#Alpha"));
        assertTrue(admin.get(PAGES + "/configs/list").body().contains("<td>Mobile</td>"));
        config("Spare", "main", "configId", "" + spare, "type", "UPDATE", "announcementType", "banner", "eol", "2h", "statuses", "identified");
        assertEquals("main", configJson(spare).get("pages").asText(), "an inactive configuration's page changes too");

        // A move names the configuration and the one it should follow, and expected is reordered
        // the same way. For example, with ids [a, b, c, d], moving a after c gives [b, c, a, d].
        List<Integer> order = ids();
        call("POST", REST + "/statuspage/" + order.get(0) + "/move", "admin", "{\"after\":\"" + REST + "/statuspage/" + order.get(2) + "\"}");
        List<Integer> expected = new ArrayList<>(order);
        expected.add(2, expected.remove(0));
        assertOrder(expected, "moved down into the middle");
        int last = expected.get(expected.size() - 1);
        // The last one moves after the first, so [b, c, a, d] becomes [b, d, c, a].
        call("POST", REST + "/statuspage/" + last + "/move", "admin", "{\"after\":\"" + REST + "/statuspage/" + expected.get(0) + "\"}");
        expected.add(1, expected.remove(expected.size() - 1));
        assertOrder(expected, "moved up into the middle");
        // An empty body with no after moves the configuration to the top.
        call("POST", REST + "/statuspage/" + spare + "/move", "admin", "{}");
        assertEquals(spare, ids().get(0), "moved to the top");

        for (int id : new int[]{mobile, spare}) {
            // Deleting answers with the same 302 as saving. Mail is kept for the other tests.
            assertEquals(302, admin.post(PAGES + "/config", "configId", "" + id, "type", "DELETE").statusCode());
        }
        assertFalse(ids().contains(mobile) || ids().contains(spare));
    }

    /** The configurations stand in this order, with priorities 1, 2, ... */
    static void assertOrder(List<Integer> expected, String message) throws Exception {
        JsonNode configs = list();
        for (int i = 0; i < expected.size(); i++) {
            // Comparing id@position strings reports both the id and the priority when one is out
            // of place, for example 7@2 expected where 9@2 was listed.
            assertEquals(expected.get(i) + "@" + (i + 1), configs.get(i).get("id").asInt() + "@" + configs.get(i).get("priority").asInt(), message);
        }
    }

    static List<Integer> ids() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Keeps the order of the REST list, which assertOrder treats as priority order.
        list().forEach(config -> ids.add(config.get("id").asInt()));
        return ids;
    }

    @Test
    void scanImportsIncidentsFollowsTheirUpdatesAndSwitchesThemOff() throws Exception {
        // statuses is given twice, so investigating and identified are both mapped. groupsOne with
        // groups limits the announcement to developers.
        int main = config("Main", "main", "active", "on", "announcementType", "banner", "eol", "2h", "statuses", "investigating",
                "statuses", "identified", "groupsOne", "on", "groups", "developers");
        // monitoring is not a mapped status, so the scan must skip this incident.
        incident("main", null, "monitoring", "Not mapped");
        String slow = incident("main", null, "investigating", "Slow logins");
        scan();
        assertNull(announcement("Not mapped"), "an incident of a status not mapped is not imported");
        JsonNode imported = announcement("Slow logins");
        assertEquals("banner", imported.get("type").asText());
        assertEquals("developers", imported.get("group_target").asText());
        // The contents start with the status in bold, then the body, then the saved prefix More on
        // the, followed by a link.
        assertTrue(imported.get("contents").asText().startsWith("<br/>Status: <b>investigating</b><br/>Slow logins<br/><br/><div>More on the <a href=\"https://"));
        assertTrue(new Browser("alice").get("/").body().contains("Slow logins"));
        assertFalse(new Browser("pam").get("/").body().contains("Slow logins"), "not in the configured group");

        int id = imported.get("id").asInt();
        // One accepting user gives one acknowledgement record, and the later incident update
        // clears it.
        assertEquals("success", json(new Browser("alice").rest("/accept/accept", "{\"id\":" + id + "}")).get("status").asText());
        assertEquals(1, host.get(NotificationService.class).getNotificationToUser(id).size());
        incident("main", slow, "identified", "Found it");
        scan();
        assertTrue(announcement("Slow logins").get("contents").asText().startsWith("<br/>Status: <b>identified</b><br/>Found it"));
        assertEquals(0, host.get(NotificationService.class).getNotificationToUser(id).size(), "acknowledgements reset");

        incident("main", slow, "resolved", "Fixed");
        // After resolved, which is not mapped, the announcement still follows the incident and
        // stays while its lifetime runs.
        scan();
        scan();
        assertTrue(announcement("Slow logins").get("contents").asText().contains("<b>resolved</b>"), "followed, not mapped; shown until its end of life");
        // This update sets eol to 0m and leaves out groupsOne. The group filter is turned off on
        // the announcement at once, and the next scan deletes the resolved incident because it is
        // past its end of life.
        config("Main", "main", "configId", "" + main, "type", "UPDATE", "active", "on", "announcementType", "banner", "eol", "0m",
                "statuses", "investigating", "statuses", "identified");
        assertEquals("false", announcement("Slow logins").get("filter_groups").asText(), "the group filter, switched off, reaches the announcement");
        scan();
        assertNull(announcement("Slow logins"), "resolved and past its end of life");

        // A new incident under the still active configuration is imported as active. The next
        // update leaves out active, and the scan then switches the announcement off.
        incident("main", null, "investigating", "Mail delays");
        scan();
        assertEquals("true", announcement("Mail delays").get("active").asText());
        config("Main", "main", "configId", "" + main, "type", "UPDATE", "announcementType", "banner", "eol", "0m", "statuses", "investigating");
        scan();
        assertEquals("false", announcement("Mail delays").get("active").asText(), "inactive configuration");
    }

    @Test
    void incidentPageListsIncidentsSwitchesOneOffAndAnswersItsDetail() throws Exception {
        int api = config("Api", "api", "active", "on", "announcementType", "dialog", "eol", "2h", "statuses", "investigating", "projects", "ALPHA#Alpha");
        // With eol 2h, the incident updated three hours ago is not imported. The one updated ten
        // minutes ago is imported and targets ALPHA.
        incident("api", null, "investigating", "Old errors", Instant.now().minus(3, ChronoUnit.HOURS));
        String errors = incident("api", null, "investigating", "API errors", Instant.now().minus(10, ChronoUnit.MINUTES));
        scan();
        assertNull(announcement("Old errors"), "last updated before its end of life");
        assertEquals("[ALPHA]", announcement("API errors").get("target_project").asText());
        assertTrue(admin.get(PAGES + "/bubbles/list").body().contains("API errors"));
        JsonNode detail = JSON.readTree(admin.get(PAGES + "/incident?key=" + errors).body());
        // The detail JSON names its title field tittle, and statuses in updates are capitalised.
        assertEquals("API errors", detail.get("tittle").asText());
        assertEquals("Public API", detail.get("page").asText());
        assertEquals("Investigating", detail.get("updates").get(0).get("status").asText());

        // A plain user's switch-off is refused with 403. The admin's switch-off answers 302, and
        // the list then offers Switch on.
        assertEquals(403, new Browser("alice").post(PAGES + "/bubbles/list", "incident-key", errors, "status", "false").statusCode());
        assertEquals("true", announcement("API errors").get("active").asText(), "a plain user switches no incident off");
        assertEquals(302, admin.post(PAGES + "/bubbles/list", "incident-key", errors, "status", "false").statusCode());
        assertEquals("false", announcement("API errors").get("active").asText());
        assertTrue(admin.get(PAGES + "/bubbles/list").body().contains("Switch on"));

        // Projects changed to BETA reach the existing announcement without a scan. eol 5m puts the
        // ten-minute-old update past its end of life.
        config("Api", "api", "configId", "" + api, "type", "UPDATE", "active", "on", "announcementType", "dialog", "eol", "5m",
                "statuses", "investigating", "projects", "BETA#Beta");
        assertEquals("[BETA]", announcement("API errors").get("target_project").asText(), "configuration's projects reach the announcement");
        // A new update made now shows the switched-off incident again after the scan. These
        // contents start directly with the status, with no leading line break.
        incident("api", errors, "investigating", "Still failing");
        scan();
        JsonNode again = announcement("API errors");
        assertEquals("true", again.get("active").asText(), "switched off, then updated past its end of life: shown again");
        assertTrue(again.get("contents").asText().startsWith("Status: <b>investigating</b><br/>Still failing"));
    }
}
