/*
 * Exercises the announcement plugin on a Bitbucket host end to end: banners scoped to project
 * pages, announcement text returned by git pushes, announcements that come back after logout, the
 * admin editor's project targets and token check, and the picker endpoints. Announcements are
 * created through UserAnnouncementsTest helpers or the editor form and read back through the
 * host's NotificationService. After every test all of them are deleted, so each test starts with
 * none. Saving through the editor always fetches the form first, because the post needs the token
 * scraped from it.
 */
package com.norsabex.rest;

import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import host.Browser;
import host.HostTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bitbucket's own paths: project pages, pushes, logout, the editor's project targets and the pickers. */
@Tag("bitbucket")
class BitbucketTest extends HostTest {
    /**
     * Editor servlet path: fetched with ?id= to get the form and its token, and posted to with the
     * form fields.
     */
    static final String EDIT = "/plugins/servlet/norsabex/admin/notifications/edit";

    /**
     * Deletes every stored announcement through the service after each test, so titles and counts
     * seen by later tests are not affected by earlier ones.
     */
    @AfterEach
    void removeAnnouncements() {
        NotificationService service = host.get(NotificationService.class);
        service.getAllNotifications().forEach(service::deleteNotification);
    }

    /**
     * Linear search over all announcements for the first whose title equals this one exactly;
     * returns null when none matches, which the editor test uses to prove a refused save stored
     * nothing.
     */
    static Notification titled(String title) {
        return host.get(NotificationService.class).getAllNotifications().stream().filter(n -> n.getTitle().equals(title)).findFirst().orElse(null);
    }

    /**
     * Posts to the repository's git path as the given user, or with null as in the tests below,
     * and asserts 200. The body is the announcement text the push prints. Because of that
     * assertion, an unknown repository has to be checked through call directly.
     */
    static String push(String user, String repository) throws Exception {
        HttpResponse<String> response = call("POST", "/scm/" + repository + ".git", user, null);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    /** Opens the editor (id -1: a new announcement) as the browser's user and posts it back with its token and these fields. */
    static String save(Browser browser, String id, String... fields) throws Exception {
        // Pulls the token from the hidden input named norsabexXsfr in a freshly fetched form; the
        // capture group stops at the closing quote.
        Matcher token = Pattern.compile("name=\"norsabexXsfr\" value=\"([^\"]*)\"").matcher(browser.get(EDIT + "?id=" + id).body());
        // Without a match, group(1) below would throw IllegalStateException, so a form missing the
        // token fails here instead.
        assertTrue(token.find());
        // Flat name/value array as the browser posts it: id and token first, then the caller's
        // pairs. For example, 16 field strings give 20 entries.
        String[] all = new String[fields.length + 4];
        System.arraycopy(new String[]{"id", id, "norsabexXsfr", token.group(1)}, 0, all, 0, 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        return browser.post(EDIT, all).body();
    }

    @Test
    void bannerShowsOnItsProjectsPagesOnly() throws Exception {
        // The extra JSON is spliced after the announcement's own fields, hence the leading comma;
        // here it limits the banner to project ALPHA.
        UserAnnouncementsTest.announce("Alpha down", "banner", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        Browser alice = new Browser("alice");
        String page = alice.get("/projects/ALPHA/repos/api/browse").body();
        // Besides the banner markup, the page must still greet alice; on failure the whole page is
        // reported.
        assertTrue(page.contains("class=\"announcer-banner") && page.contains("Hi alice"), page);
        assertTrue(alice.get("/projects/ALPHA").body().contains("Alpha down"));
        // Neither another project's repository page nor the root page may carry the ALPHA banner.
        assertFalse(alice.get("/projects/BETA/repos/docs/browse").body().contains("Alpha down"));
        assertFalse(alice.get("/").body().contains("Alpha down"));
    }

    @Test
    void pushPrintsThePendingAnnouncementsOfTheRepositorysProject() throws Exception {
        // An anonymous banner for ALPHA, and a dialog for the developers group whose id is kept so
        // bob can acknowledge it later.
        UserAnnouncementsTest.announce("Freeze", "banner", ",\"anonymous\":\"true\",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        int team = UserAnnouncementsTest.announce("Team news", "dialog", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\"");
        // For bob on alpha/api, the lowercase path still yields the ALPHA/api browse URL. Each
        // pending title follows a "\n\r" separator, and the text ends with "\n\r\n\r\n".
        assertEquals("There are announcements for you to review. Please visit " + host.baseUrl() + "/projects/ALPHA/repos/api/browse"
                + "\n\rFreeze\n\rTeam news\n\r\n\r\n", push("bob", "alpha/api"));
        // On BETA only the group dialog is pending for bob, so the heading is singular and the
        // ALPHA freeze is left out.
        assertTrue(push("bob", "BETA/docs").startsWith("There is an announcement") && !push("bob", "BETA/docs").contains("Freeze"));
        // pam is outside developers and BETA has no banner, so the push prints nothing at all.
        assertEquals("", push("pam", "BETA/docs"), "not in the group");
        // Without a user only the anonymous freeze is printed; the group dialog needs a signed-in
        // member.
        assertTrue(push(null, "ALPHA/web").contains("\n\rFreeze\n\r") && !push(null, "ALPHA/web").contains("Team news"));
        // After bob accepts the dialog through the REST endpoint, his pushes no longer list it.
        new Browser("bob").rest("/accept/accept", "{\"id\":" + team + "}");
        assertFalse(push("bob", "ALPHA/api").contains("Team news"), "acknowledged");
        assertEquals(404, call("POST", "/scm/ALPHA/nope.git", "bob", null).statusCode());
    }

    @Test
    void resetAnnouncementsShowAgainAfterLogout() throws Exception {
        // An intercept aimed at alice only, then switched to reset per session through change.
        int reset = UserAnnouncementsTest.announce("Each session", "intercept", ",\"filterUser\":true,\"targetUser\":[\"alice\"]");
        UserAnnouncementsTest.change(reset, n -> n.setResetButton(true));
        Browser alice = new Browser("alice");
        // alice acknowledges it in this browser's session.
        UserAnnouncementsTest.answer(alice, reset, "acknowledged", System.currentTimeMillis(), "/");
        // The acknowledgement survives a new login on its own; only the logout below brings the
        // announcement back.
        assertNull(new Browser("alice").refresh("/projects/ALPHA"), "a login alone resets nothing");
        assertEquals(302, alice.get("/logout").statusCode());
        assertNotNull(new Browser("alice").refresh("/projects/ALPHA"));
    }

    @Test
    void editorSavesProjectTargetsInTheFormItShowsAndRefusesAForeignToken() throws Exception {
        Browser admin = new Browser("admin");
        // Fields as the editor posts them, with targetProject in the colon form the editor itself
        // shows: ":ALPHA::BETA:" for ALPHA and BETA.
        String[] fields = {"title", "Targeted", "type", "banner", "format", "0", "contents", "x", "isActive", "true", "filterProject", "true",
                "targetProject", ":ALPHA::BETA:", "targetGroup", ""};
        // The id -1 creates a new announcement, and its new id is then looked up by title.
        save(admin, "-1", fields);
        int id = titled("Targeted").getID();
        String form = admin.get(EDIT + "?id=" + id).body();
        // The form must show the stored projects in that same colon form, and must contain
        // 102:alice.
        assertTrue(form.contains("name=\"targetProject\" size=\"60\" value=\":ALPHA::BETA:\"") && form.contains("102:alice"), form);
        // Saving the shown values again must keep the targets intact, as the BETA and GAMMA pages
        // check next.
        save(admin, String.valueOf(id), fields);
        Browser alice = new Browser("alice");
        assertTrue(alice.get("/projects/BETA").body().contains("Targeted") && !alice.get("/projects/GAMMA").body().contains("Targeted"), "re-saved");
        assertTrue(admin.get("/plugins/servlet/norsabex/admin/notifications/list").body().contains("<th>Active</th><td>1</td>"));

        // A post whose token does not match the one from the form is answered with a page
        // containing security-breach, and nothing titled Forged is stored.
        assertTrue(admin.post(EDIT, "id", "-1", "title", "Forged", "type", "banner", "norsabexXsfr", "wrong", "targetProject", "ALPHA").body().contains("security-breach"));
        assertNull(titled("Forged"));
        // A bare key without colons is stored wrapped, as ":GAMMA:"; this save also leaves out
        // format, contents and isActive.
        save(admin, "-1", "title", "One key", "type", "banner", "targetProject", "GAMMA", "filterProject", "true");
        assertEquals(":GAMMA:", titled("One key").getTargetProject());
    }

    @Test
    void pickersListGroupsAndNoProjects() throws Exception {
        // The group picker matches the query dev and reports a total with the names. On Bitbucket
        // the project picker answers an empty object.
        assertEquals("{\"total\":1,\"groups\":[\"developers\"]}", call("GET", REST + "/picker/groups?query=dev&exclude=", "admin", null).body());
        assertEquals("{}", call("GET", REST + "/picker/projects?query=&exclude=", "admin", null).body());
    }
}
