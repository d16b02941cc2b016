/*
 * Covers the admin servlets: the list page, the announcement editor, previews, the configuration
 * page, user-key repair and the project tab used when project delegation is on. Every form post
 * carries a per-session token scraped from a page, so save loads the editor and posts back from
 * the same Browser. Results are read back through the admin REST list with listed and through the
 * NotificationService. Refusals come back as a 200 page carrying the security-breach marker, never
 * as an HTTP error.
 */
package com.norsabex.servlets;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.databind.JsonNode;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.ao.NotificationUser;
import com.norsabex.licensecounters.LicenseCounter;
import host.Browser;
import host.HostTest;
import host.web.WebFragments;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("jira")
public class AdminPagesTest extends HostTest {
    static final String PAGES = "/plugins/servlet/norsabex/admin/notifications/";
    /**
     * Project-tab action; the project key is appended to it.
     */
    static final String TAB = "/secure/NorsabexProjectAction!default.jspa?projectKey=";
    static final String BREACH = "class=\"security-breach\"";

    /** Opens the editor (id -1: a new announcement) and posts it back with these fields. */
    static HttpResponse<String> save(Browser browser, String id, String project, String... fields) throws Exception {
        // The GET must come first: it issues the token for this browser's session, and the project
        // parameter opens the editor scoped to that project.
        String form = browser.get(PAGES + "edit?id=" + id + (project == null ? "" : "&project=" + project)).body();
        // Names and values alternate, so fields must hold an even number of strings; id and token
        // are always sent first.
        List<String> all = new ArrayList<>(Arrays.asList("id", id, "norsabexXsfr", field(form, "norsabexXsfr")));
        all.addAll(Arrays.asList(fields));
        return browser.post(PAGES + "edit", all.toArray(new String[0]));
    }

    public static String field(String page, String name) {
        // Needs the name attribute before the value attribute in the same tag; e.g. name="id"
        // type="hidden" value="7" yields "7". An absent field fails the test and prints the page.
        Matcher value = Pattern.compile("name=\"" + name + "\"[^>]* value=\"([^\"]*)\"").matcher(page);
        assertTrue(value.find(), page);
        return value.group(1);
    }

    static JsonNode listed(String title) throws Exception {
        // Returns the first announcement whose title matches exactly, or null when none does.
        for (JsonNode n : json(call("GET", REST + "/admin/notifications/", "admin", null))) {
            if (n.get("title").asText().equals(title)) {
                return n;
            }
        }
        return null;
    }

    static int active(String project) {
        // A null project gives the count across all announcements.
        return host.get(NotificationService.class).getNotificationCount(project).getActiveNotificationCount();
    }

    @Test
    @Tag("confluence")
    @Tag("stash")
    void listPageShowsAnAdminTheCountsAndLinks() throws Exception {
        Browser admin = new Browser("admin");
        save(admin, "-1", null, "title", "Listed", "type", "banner", "format", "0", "contents", "x", "isActive", "true");
        String page = admin.get(PAGES + "list").body();
        // The count on the page must equal the service's count; the list also links to the editor
        // for a new announcement, shows the support bar and the unlicensed notice.
        assertTrue(page.contains("<th>Active</th><td>" + active(null) + "</td>"), page);
        assertTrue(page.contains("href=\"/plugins/servlet/norsabex/admin/notifications/edit?id=-1\""), page);
        assertTrue(page.contains("<strong>Announcer</strong>") && page.contains(">Support</a>"), "support bar: " + page);
        assertTrue(page.contains("Plugin is not licensed"), page);
    }

    @Test
    @Tag("confluence")
    void nonAdminsAndAnonymousVisitorsGetTheBreachPage() throws Exception {
        // A non-admin and an anonymous visitor both get each admin page with status 200 but with
        // the breach marker.
        for (String user : new String[]{"bob", null}) {
            Browser browser = new Browser(user);
            for (String page : new String[]{"list", "edit?id=-1", "config", "user-keys"}) {
                HttpResponse<String> response = browser.get(PAGES + page);
                assertEquals(200, response.statusCode(), page);
                assertTrue(response.body().contains(BREACH), user + " " + page + ": " + response.body());
            }
        }
    }

    @Test
    void adminCreatesAndEditsAnAnnouncementThroughTheForm() throws Exception {
        Browser admin = new Browser("admin");
        long now = System.currentTimeMillis();
        // Posts every filter: projects as "Name (KEY)" or a bare key, users as key:name, and times
        // as epoch millis.
        HttpResponse<String> saved = save(admin, "-1", null, "title", "Form made", "description", "d", "format", "2", "contents", "Hi %USER_NAME%",
                "type", "banner", "displayType", "3", "isActive", "true", "buttonText", "OK", "allowAnonymous", "true",
                "filterProject", "true", "targetProject", "Alpha (ALPHA),BETA", "filterProjectRole", "true", "targetProjectRole", "Developers",
                "filterCategory", "true", "targetCategory", "Internal", "filterGroups", "true", "targetGroup", "developers,support",
                "filterUser", "true", "targetUser", "JIRAUSER10101:alice", "timeRestrict", "true",
                "start-time", String.valueOf(now - 3600_000), "end-time", String.valueOf(now + 86400_000),
                "customRecurrence", "true", "isRecurringType", "true", "recurringTypeSelector", "monthly", "recurringDaySelector", "15",
                "runningFreq", "1", "runningTypeSelector", "days", "announcer_browser_offset", "-60");
        assertEquals(200, saved.statusCode());
        assertFalse(saved.body().contains(BREACH), saved.body());
        JsonNode stored = listed("Form made");
        assertEquals("banner", stored.get("type").asText());
        assertTrue(stored.has("recurrence"), "dates with seconds: " + stored);
        // The REST list holds project keys and user names, not the forms they were posted in.
        assertEquals("[ALPHA, BETA]", stored.get("target_project").asText());
        assertEquals("developers,support", stored.get("group_target").asText());
        assertEquals("[alice]", stored.get("target_user").asText());
        Notification n = host.get(NotificationService.class).getThisNotification(stored.get("id").asInt());
        // Joined so one assertion shows all: role, category, day of month 15, format 2, display 3
        // and the date restriction.
        assertEquals("Developers|Internal|15|2|3|true", n.getTargetProjectRole() + "|" + n.getTargetCategories() + "|" + n.getDayOfMonth()
                + "|" + n.getFormat() + "|" + n.getDisplay() + "|" + n.getDateRestrict());
        assertEquals(now + 86400_000, n.getEndDate().getTime());

        String form = admin.get(PAGES + "edit?id=" + n.getID()).body();
        // The editor rebuilds "Name (KEY)" from stored keys, so the bare BETA comes back with its
        // project name.
        assertEquals("Alpha (ALPHA),Beta (BETA)", field(form, "targetProject"));
        assertTrue(form.contains("name=\"filterGroups\" value=\"true\" checked"), form);
        assertTrue(form.contains("<option value=\"banner\" selected>"), form);
        // Saving under the same id replaces the announcement, so the old title no longer lists.
        save(admin, String.valueOf(n.getID()), null, "title", "Form edited", "type", "dialog", "format", "0", "contents", "y");
        assertEquals("dialog", listed("Form edited").get("type").asText());
        assertNull(listed("Form made"));
    }

    @Test
    @Tag("confluence")
    @Tag("stash")
    @Tag("bamboo")
    @Tag("fisheye")
    void aPostWithoutTheSessionsXsrfTokenIsRefused() throws Exception {
        Browser admin = new Browser("admin");
        // A token from a second session of the same user must still be refused.
        String other = field(new Browser("admin").get(PAGES + "edit?id=-1").body(), "norsabexXsfr");
        // Gives this session its own token, so the three refusals test the token's value, not a
        // session without one: missing, wrong, and another session's.
        admin.get(PAGES + "edit?id=-1");
        for (String[] token : new String[][]{{}, {"norsabexXsfr", "wrong"}, {"norsabexXsfr", other}}) {
            List<String> fields = new ArrayList<>(Arrays.asList("id", "-1", "title", "Forged", "type", "banner"));
            fields.addAll(Arrays.asList(token));
            assertTrue(admin.post(PAGES + "edit", fields.toArray(new String[0])).body().contains(BREACH));
        }
        assertNull(listed("Forged"));
    }

    @Test
    @Tag("stash")
    void previewShowsEachTypeWithVariablesReplacedAndOnlyWhitelistedHtml() throws Exception {
        Browser admin = new Browser("admin");
        // Preview uses its own field name, norsabexXsfrToken, read from the list page.
        String token = field(admin.get(PAGES + "list").body(), "norsabexXsfrToken");
        // Each case is type, format, input, expected fragment and button label: format 0 drops
        // tags outside the whitelist such as img, format 1 turns ** into strong, %FULL_NAME%
        // becomes the full name, and a flag's content sits in a script string with "/" escaped.
        String[][] cases = {
                {"intercept", "0", "<b>Hi %USER_NAME%</b><img src=x onerror=alert(1)>", "<b>Hi admin</b>", "I have read this announcement"},
                {"banner", "1", "**Hi %USER_NAME%**", "<strong>Hi admin</strong>", "Dismiss"},
                {"dialog", "2", "Hi %FULL_NAME%", "Hi Ada Admin", "Dismiss"},
                {"flag", "0", "<b>Hi %USER_NAME%</b><img src=x>", "innerHTML = '<b>Hi admin<\\/b>'", "I have read this announcement"}};
        for (String[] c : cases) {
            String page = admin.post(PAGES + "preview", "norsabexXsfrToken", token, "type", c[0], "format", c[1], "htmlContents", c[2],
                    "messageTitle", "T", "displayType", "3").body();
            // displayType 3 is sent for every case, and each page must carry the iconfont-error
            // class.
            assertTrue(page.contains(c[3]) && page.contains(">" + c[4] + "</button>") && page.contains("iconfont-error"), c[0] + ": " + page);
            assertFalse(page.contains("<img"), page);
        }
        // An empty button text falls back to "Dismiss" in the stored preview.
        save(admin, "-1", null, "title", "Stored dialog", "type", "dialog", "format", "0", "contents", "<i>Bye %USER_NAME%</i><u>u</u>", "buttonText", "");
        String id = listed("Stored dialog").get("id").asText();
        String page = admin.get(PAGES + "preview?notification=" + id + "&norsabexXsfrToken=" + token).body();
        assertTrue(page.contains("<i>Bye admin</i><u>u</u>") && page.contains(">Dismiss</button>"), page);
        // Previews refuse a wrong token on GET and a POST with none.
        assertTrue(admin.get(PAGES + "preview?notification=" + id + "&norsabexXsfrToken=wrong").body().contains(BREACH));
        assertTrue(admin.post(PAGES + "preview", "type", "banner", "format", "0", "htmlContents", "x").body().contains(BREACH));
    }

    @Test
    @Tag("bitbucket")
    @Tag("confluence")
    @Tag("stash")
    void configurationPageShowsAnAdminTheSettingsAndUserCount() throws Exception {
        String page = new Browser("admin").get(PAGES + "config").body();
        // The shown user count must match the license counter; 500 and the tag list are the
        // expected configuration values.
        assertTrue(page.contains("<td id=\"user-count\">" + host.get(LicenseCounter.class).getNumberOfUsers() + "</td>"), page);
        assertTrue(page.contains("<th>Dialog height (px)</th><td>500</td>"), page);
        assertTrue(page.contains("tags=a, b, i"), page);
    }

    @Test
    @Tag("confluence")
    void userKeyRepairFillsTheKeysOfExistingUsersAndRemovesTheOthers() throws Exception {
        ActiveObjects ao = host.get(ActiveObjects.class);
        Browser admin = new Browser("admin");
        save(admin, "-1", null, "title", "Acknowledged", "type", "banner", "format", "0", "contents", "x");
        Notification notification = host.get(NotificationService.class).getThisNotification(listed("Acknowledged").get("id").asInt());
        Map<String, NotificationUser> users = new HashMap<>();
        // Writes acknowledgement rows with a username only; bob has an account and ghost does not.
        for (String name : new String[]{"bob", "ghost"}) {
            NotificationUser user = ao.create(NotificationUser.class);
            user.setUser(name);
            user.save();
            NotificationToNotificationUser link = ao.create(NotificationToNotificationUser.class);
            link.setNotification(notification);
            link.setNotificationUser(user);
            link.save();
            users.put(name, user);
        }
        String page = admin.get(PAGES + "user-keys").body();
        assertTrue(page.contains("<li>bob</li>") && page.contains("<li>ghost</li>"), page);

        // The repair POST fills bob's key, deletes ghost's user row and links, and refuses a
        // non-admin.
        page = admin.post(PAGES + "user-keys").body();
        assertTrue(page.contains("Every acknowledgement user has a key."), page);
        assertEquals("JIRAUSER10102", ao.get(NotificationUser.class, users.get("bob").getID()).getUserKey());
        assertNull(ao.get(NotificationUser.class, users.get("ghost").getID()));
        assertEquals(0, ao.find(NotificationToNotificationUser.class, "NOTIFICATION_USER_ID = ?", users.get("ghost").getID()).length);
        assertTrue(new Browser("bob").post(PAGES + "user-keys").body().contains(BREACH));
    }

    @Test
    void projectAdminsManageTheirProjectFromTheProjectTabOnlyWhileDelegationIsOn() throws Exception {
        Map<String, Object> alpha = new HashMap<>(Map.of("projectKey", "ALPHA", "projectKeyEncoded", "ALPHA"));
        Browser pam = new Browser("pam");
        // With delegation off there is no project-tab item and both the tab and a project-scoped
        // editor refuse.
        delegation("false");
        assertFalse(host.get(WebFragments.class).items(alpha).containsKey("atl.jira.proj.config/projectgroup4"));
        assertTrue(pam.get(TAB + "ALPHA").body().contains("You cannot manage"));
        assertTrue(pam.get(PAGES + "edit?id=-1&project=ALPHA").body().contains(BREACH));
        // finally turns delegation off again even if an assertion fails, so other tests start from
        // it off.
        try {
            delegation("true");
            // Web fragments map the tab's label to its URL.
            assertEquals(Map.of("Announcements", TAB + "ALPHA"), host.get(WebFragments.class).items(alpha).get("atl.jira.proj.config/projectgroup4"));
            int before = active("ALPHA");
            assertTrue(pam.get(TAB + "ALPHA").body().contains("<th>Active</th><td>" + before + "</td>"));

            String form = pam.get(PAGES + "edit?id=-1&project=ALPHA").body();
            // A project admin's new form comes preset to the project.
            assertEquals("ALPHA", field(form, "targetProject"));
            save(pam, "-1", "ALPHA", "title", "Alpha news", "type", "dialog", "format", "0", "contents", "c", "isActive", "true",
                    "filterProject", "true", "targetProject", "ALPHA");
            assertTrue(pam.get(TAB + "ALPHA").body().contains("<th>Active</th><td>" + (before + 1) + "</td>"));
            String id = listed("Alpha news").get("id").asText();
            save(pam, id, "ALPHA", "title", "Alpha news 2", "type", "dialog", "format", "0", "contents", "c", "isActive", "true",
                    "filterProject", "true", "targetProject", "ALPHA");
            // Saving with the same id edits in place, and the count stays one above before.
            assertEquals(id, listed("Alpha news 2").get("id").asText());
            assertTrue(pam.get(PAGES + "list?project=ALPHA").body().contains("<th>Active</th><td>" + (before + 1) + "</td>"));

            save(new Browser("admin"), "-1", null, "title", "Site wide", "type", "banner", "format", "0", "contents", "x");
            String other = listed("Site wide").get("id").asText();
            // Each is outside pam's scope: a site-wide announcement through ALPHA, another
            // project, no project, and the global list.
            for (String page : new String[]{"edit?id=" + other + "&project=ALPHA", "edit?id=-1&project=BETA", "edit?id=-1", "list"}) {
                assertTrue(pam.get(PAGES + page).body().contains(BREACH), page);
            }
            // A post scoped to ALPHA but targeting BETA is refused.
            assertTrue(save(pam, "-1", "ALPHA", "title", "Beta news", "type", "dialog", "filterProject", "true", "targetProject", "BETA").body().contains(BREACH));
        } finally {
            delegation("false");
        }
    }

    /**
     * Toggles project delegation through the global-config REST call as admin; the call must
     * return 200.
     */
    static void delegation(String on) throws Exception {
        assertEquals(200, call("POST", REST + "/global-config/project", "admin", "{\"value\":\"" + on + "\"}").statusCode());
    }
}
