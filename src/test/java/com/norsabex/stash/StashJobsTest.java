/*
 * Checks what the host adds to announcements: a login announcement that stops the login and then
 * sends the user on to his destination, project banners, the text a push prints, the pickers, and
 * the refusal of unknown group and project targets. Announcements are created through the admin
 * REST endpoint. Every test ends by deleting all of them, so each test starts with none. Redirects
 * are compared as paths relative to the base URL.
 */
package com.norsabex.stash;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsabex.ao.NotificationService;
import host.Browser;
import host.HostTest;
import host.scheduler.HostCompatibilityPluginScheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What Stash adds: the login handler, the project banner, the push hook, and its counter's answers. */
@Tag("stash")
class StashJobsTest extends HostTest {
    static final String APPROVAL = "/plugins/servlet/norsabex/approval/notifications";

    /**
     * Posts a one-element JSON array. extra is spliced into the object, so it must be empty or
     * start with a comma. The answer is also an array, and the id of its first element is
     * returned.
     */
    static int announce(String title, String type, String extra) throws Exception {
        HttpResponse<String> response = call("POST", REST + "/admin/notifications/", "admin", "[{\"title\":\"" + title
                + "\",\"contents\":\"Hi %USER_NAME%\",\"format\":\"0\",\"type\":\"" + type + "\",\"displayType\":\"1\",\"isActive\":\"true\"" + extra + "}]");
        assertEquals(200, response.statusCode(), response.body());
        return json(response).get(0).get("id").asInt();
    }

    @AfterEach
    void removeAnnouncements() {
        NotificationService service = host.get(NotificationService.class);
        // Deleting everything after each test keeps announcements from leaking into other tests.
        // The last test relies on starting with none.
        service.getAllNotifications().forEach(service::deleteNotification);
    }

    static String location(HttpResponse<String> response) {
        // orElseThrow fails the test when the answer is not a redirect. Removing the base URL
        // leaves a path such as /projects/ALPHA.
        return response.headers().firstValue("Location").orElseThrow().replace(host.baseUrl(), "");
    }

    @Test
    void loginSendsTheUserToHisLoginAnnouncementAndThenWhereHeWasGoing() throws Exception {
        int id = announce("Terms", "login", ",\"filterUser\":true,\"targetUser\":[\"bob\"]");
        String login = "/login.jsp?os_destination=%2Fprojects%2FALPHA";
        Browser bob = new Browser(null);
        String approval = location(bob.post(login, "os_username", "bob", "os_password", "bob"));
        // The login URL is passed as redirectURL, encoded once more: ? and = become %3F and %3D,
        // and the already encoded %2F becomes %252F.
        assertTrue(approval.startsWith(APPROVAL) && approval.endsWith("?type=login&redirectURL=/login.jsp%3Fos_destination%3D%252Fprojects%252FALPHA"), approval);
        String form = bob.get(approval).body();
        // The form greets the user by name and holds the decoded login URL as a value.
        assertTrue(form.contains("Hi bob") && form.contains("value=\"/login.jsp?os_destination=%2Fprojects%2FALPHA\""), form);

        // loadTime is now, and mute acknowledged records the acknowledgement. The answer leads on
        // to a check URL.
        String check = Browser.refresh(bob.post(APPROVAL, "id", String.valueOf(id), "loadTime", String.valueOf(System.currentTimeMillis()),
                "type", "login", "mute", "acknowledged", "redirectURL", "/login.jsp?os_destination=%2Fprojects%2FALPHA"));
        // Following the check returns to the login URL, which then redirects to the destination.
        String back = location(bob.get(check));
        assertEquals(login, back);
        assertEquals("/projects/ALPHA", location(bob.get(back)));
        // A fresh session goes straight to the destination because the announcement was
        // acknowledged. A user who is not targeted is never stopped.
        assertEquals("/projects/ALPHA", location(new Browser(null).post(login, "os_username", "bob", "os_password", "bob")), "acknowledged");
        assertEquals("/projects/ALPHA", location(new Browser(null).post(login, "os_username", "alice", "os_password", "alice")), "not targeted");
    }

    @Test
    void unknownGroupsAreRefusedAndKnownTargetsOutliveTheActivationJob() throws Exception {
        // Of developers,ghosts, only the unknown group is named in the 400 error.
        HttpResponse<String> refused = call("POST", REST + "/admin/notifications/", "admin", "[{\"title\":\"Ghosts\",\"type\":\"banner\",\"filterGroups\":\"true\",\"targetGroup\":\"developers,ghosts\"}]");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("'ghosts' are not valid groups"), refused.body());
        int group = announce("Group", "banner", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\"");
        int user = announce("User", "banner", ",\"filterUser\":true,\"targetUser\":[\"alice\"]");
        // Runs the activation job at once. The lists read afterwards show that the group and user
        // targets are kept.
        assertTrue(host.get(HostCompatibilityPluginScheduler.class).runNow("Temporal announcement activation job for id="));
        Map<Integer, JsonNode> listed = new HashMap<>();
        json(call("GET", REST + "/admin/notifications/", "admin", null)).forEach(n -> listed.put(n.get("id").asInt(), n));
        assertEquals("developers", listed.get(group).get("group_target").asText());
        assertEquals("[alice]", listed.get(user).get("target_user").asText());
    }

    @Test
    void bannerShowsOnItsProjectsPagesOnly() throws Exception {
        announce("Alpha down", "banner", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        Browser alice = new Browser("alice");
        // The banner targets ALPHA, so it shows with the name filled in on the project page and on
        // a repository page below it. It does not show on another project or on the home page.
        assertTrue(alice.get("/projects/ALPHA").body().contains("Hi alice"));
        assertTrue(alice.get("/projects/ALPHA/repos/api/browse").body().contains("Hi alice"));
        assertFalse(alice.get("/projects/BETA").body().contains("Alpha down"));
        assertFalse(alice.get("/").body().contains("Alpha down"));
    }

    @Test
    void pushPrintsThePendingAnnouncementsOfTheRepositorysProject() throws Exception {
        announce("Alpha news", "dialog", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        announce("Beta news", "dialog", ",\"filterProjects\":true,\"targetProject\":[\"BETA\"]");
        // A push to an ALPHA repository prints the notice, the browse URL and each pending dialog
        // of that project, each followed by \n\r. Beta news is left out because it targets BETA.
        assertEquals("There are Announcement for you to review. Please visit " + host.baseUrl() + "/projects/ALPHA/repos/api/browse\n\rAlpha news\n\r\n\r",
                call("POST", "/scm/ALPHA/api.git", "bob", null).body());
        assertFalse(call("POST", "/scm/BETA/docs.git", null, null).body().contains("Alpha news"));
    }

    @Test
    void editorStoresAndShowsProjectTargetsAsStashKeepsThem() throws Exception {
        Browser admin = new Browser("admin");
        String edit = "/plugins/servlet/norsabex/admin/notifications/edit";
        // The edit page for id -1 carries the form token that the post must send back.
        Matcher token = Pattern.compile("name=\"norsabexXsfr\" value=\"([^\"]*)\"").matcher(admin.get(edit + "?id=-1").body());
        assertTrue(token.find());
        admin.post(edit, "id", "-1", "norsabexXsfr", token.group(1), "title", "Form made", "type", "banner", "format", "0", "contents", "x",
                "filterProject", "true", "targetProject", ":ALPHA::BETA:");
        JsonNode stored = null;
        for (JsonNode n : json(call("GET", REST + "/admin/notifications/", "admin", null))) {
            // Keeps the last match. If none was saved, stored stays null and the assertion below
            // fails.
            stored = n.get("title").asText().equals("Form made") ? n : stored;
        }
        assertEquals("[ALPHA, BETA]", stored.get("target_project").asText());
        assertTrue(admin.get(edit + "?id=" + stored.get("id").asText()).body().contains("name=\"targetProject\" size=\"60\" value=\":ALPHA::BETA:\""));
    }

    @Test
    void groupPickerAnswersTheHostsGroupsByPrefixLessTheExcludedOne() throws Exception {
        // The prefix dev finds only developers. An empty query lists every group except the
        // excluded one, here given in upper case.
        assertEquals("{\"total\":1,\"groups\":[\"developers\"]}", call("GET", REST + "/picker/groups?query=dev&exclude=support", "admin", null).body());
        assertEquals("{\"total\":3,\"groups\":[\"developers\",\"jira-administrators\",\"jira-software-users\"]}",
                call("GET", REST + "/picker/groups?query=&exclude=SUPPORT", "admin", null).body());
        for (String picker : new String[]{"projects", "categories", "projectRoles"}) {
            // The projects, categories and project role pickers answer an empty object on this
            // host.
            assertEquals("{}", call("GET", REST + "/picker/" + picker + "?query=&exclude=", "admin", null).body());
        }
    }

    @Test
    void unknownProjectKeysAreRefusedAndNothingIsSaved() throws Exception {
        HttpResponse<String> refused = call("POST", REST + "/admin/notifications/", "admin", "[{\"title\":\"Nope\",\"contents\":\"x\",\"format\":\"0\",\"type\":\"banner\",\"displayType\":\"1\",\"filterProjects\":true,\"targetProject\":[\"ALPHA\",\"NOPE\"]}]");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("'NOPE' are not valid project keys."), refused.body());
        // Because NOPE is unknown, nothing is saved, not even for the valid ALPHA.
        assertTrue(host.get(NotificationService.class).getAllNotifications().isEmpty());
    }
}
