/*
 * Drives what users see through simulated browsers: intercepts that redirect to an approval form,
 * banners on pages, dialogs and flags fetched over REST, and the profile pages. Each test creates
 * announcements over REST with announce, adjusts fields REST leaves unset with change through the
 * service, then uses Browser instances whose cookies live with the instance, so a new Browser
 * stands for a new session or visitor. Results are checked through the rendered pages and through
 * the acknowledgements the service returns. Every announcement is deleted after each test, so one
 * test's intercepts cannot redirect another test's pages.
 */
package com.norsabex.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import host.Browser;
import host.HostTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What users see on the host's pages, and how they acknowledge it. */
@Tag("jira")
class UserAnnouncementsTest extends HostTest {
    /**
     * Servlet path of the approval form; redirects to it carry the page the user asked for as an
     * encoded redirectURL parameter.
     */
    static final String APPROVAL = "/plugins/servlet/norsabex/approval/notifications";

    /** Answers the approval page's form for the announcement. */
    static HttpResponse<String> answer(Browser browser, int id, String mute, long loadTime, String redirectURL) throws Exception {
        // mute selects the answer ("acknowledged" or "remindMeLater"); loadTime is epoch millis of
        // when the form was loaded, and the tests expect the stored dwell time to be at least now
        // minus loadTime, e.g. now - 3000 gives at least 3000.
        return browser.post(APPROVAL, "id", String.valueOf(id), "loadTime", String.valueOf(loadTime), "type", "intercept", "mute", mute,
                "redirectURL", redirectURL);
    }

    static NotificationService service() {
        return host.get(NotificationService.class);
    }

    /** An active announcement made over REST; its contents greet the user by name. */
    static int announce(String title, String type, String extra) throws Exception {
        // Format "0" and displayType "1" are fixed; extra is pasted straight after the last field,
        // so it must be empty or begin with a comma, and neither title nor extra is escaped.
        return NotificationEndPointTest.create("{\"title\":\"" + title + "\",\"contents\":\"Hi %USER_NAME%\",\"format\":\"0\",\"type\":\"" + type
                + "\",\"displayType\":\"1\",\"isActive\":\"true\"" + extra + "}");
    }

    /** Changes what REST does not set, as the editor form would. */
    static void change(int id, Consumer<Notification> change) {
        // Loads, mutates and saves through the service, reaching fields the REST payload cannot
        // set.
        Notification notification = service().getThisNotification(id);
        change.accept(notification);
        service().saveNotification(notification);
    }

    @AfterEach
    void removeAnnouncements() {
        // Deletes every stored announcement, not only those the test created.
        service().getAllNotifications().forEach(service()::deleteNotification);
    }

    @Test
    @Tag("bitbucket")
    @Tag("confluence")
    @Tag("stash")
    void interceptSendsTheUserToTheApprovalPageAndBackOnce() throws Exception {
        int id = announce("Policy", "intercept", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\"");
        Browser alice = new Browser("alice");
        // refresh yields where the page sends the browser, or null when the page is shown
        // directly; the original query string is kept, encoded, in the redirect.
        String approval = alice.refresh("/browse/ALPHA?x=1");
        assertEquals(APPROVAL + "?redirectURL=%2Fbrowse%2FALPHA%3Fx%3D1", approval);
        String form = alice.get(approval).body();
        assertTrue(form.contains("Hi alice") && form.contains("name=\"id\" value=\"" + id + "\""), form);

        // The answer does not return straight to the page but to a cookie check, which redirects
        // with 302 only when the browser sends its cookies back; a browser without cookies gets a
        // page asking for them instead.
        String check = Browser.refresh(answer(alice, id, "acknowledged", System.currentTimeMillis() - 3000, "/browse/ALPHA?x=1"));
        assertEquals("/plugins/servlet/norsabex/announcer/cookieCheck?redirectURL=%2Fbrowse%2FALPHA%3Fx%3D1", check);
        HttpResponse<String> back = alice.get(check);
        assertEquals(302, back.statusCode());
        assertTrue(back.headers().firstValue("Location").orElseThrow().endsWith("/browse/ALPHA?x=1"));
        assertTrue(new Browser(null).get(check).body().contains("Cookies needed"), "a browser that kept no cookie");
        // Once acknowledged, the same session is no longer intercepted, and the recorded dwell
        // time reflects the loadTime sent three seconds in the past.
        assertNull(alice.refresh("/browse/ALPHA"));
        assertTrue(service().getNotificationToUser(id).get(0).getDwellTime() >= 3000);

        // pam is outside the developers group and is not intercepted, while bob, in a separate
        // session, still is.
        assertNull(new Browser("pam").refresh("/"), "not in the group");
        assertNotNull(new Browser("bob").refresh("/"));
    }

    @Test
    @Tag("confluence")
    void skippedPathsAndClientsAreNeverIntercepted() throws Exception {
        announce("Everyone", "intercept", "");
        // ignore-urls takes paths separated by "|"; it is set back to empty at the end so later
        // tests are intercepted on those paths again.
        assertEquals(200, call("POST", REST + "/global-config/ignore-urls", "admin", "{\"value\":\"/browse/GAMMA|/links\"}").statusCode());
        Browser alice = new Browser("alice");
        assertNull(alice.refresh("/browse/GAMMA"));
        assertNull(alice.refresh("/links"));
        // Two other ways a request escapes interception: the no-check header, and a User-Agent of
        // a Java client.
        assertNull(Browser.refresh(alice.send("/", r -> r.header("X-NORSABEX-NO-CHECK", "1"))));
        assertNull(Browser.refresh(alice.send("/", r -> r.header("User-Agent", "Java/1.8.0_402"))));
        assertNotNull(alice.refresh("/browse/BETA"));
        assertEquals(200, call("POST", REST + "/global-config/ignore-urls", "admin", "{\"value\":\"\"}").statusCode());
    }

    @Test
    @Tag("confluence")
    void remindMeLaterHidesTheInterceptUntilItsTimePasses() throws Exception {
        // Remind-me-later must be switched on for the form to offer a mute cookie.
        call("POST", REST + "/global-config/remind-me-later", "admin", "{\"value\":\"true\"}");
        int id = announce("Later", "intercept", ",\"filterUser\":true,\"targetUser\":[\"bob\"]");
        assertNull(new Browser("alice").refresh("/"), "not a target user");
        Browser bob = new Browser("bob");
        String form = bob.get(bob.refresh("/")).body();
        // The form's script names the mute cookie com.norsabex.mute_ followed by the id and a hex
        // suffix; the whole name is captured so the test can set that cookie itself.
        Matcher mute = Pattern.compile("'(com\\.norsabex\\.mute_" + id + "_[0-9a-f]+)=").matcher(form);
        assertTrue(mute.find(), form);

        // The cookie value is id#expiry in epoch millis: an expiry one hour ahead hides the
        // intercept, and remind-me-later records no acknowledgement; an expiry one second past
        // lets it show again.
        bob.cookie(mute.group(1), id + "#" + (System.currentTimeMillis() + 3_600_000));
        assertNotNull(Browser.refresh(answer(bob, id, "remindMeLater", System.currentTimeMillis(), "/")));
        assertNull(bob.refresh("/"));
        assertTrue(service().getNotificationToUser(id).isEmpty());
        bob.cookie(mute.group(1), id + "#" + (System.currentTimeMillis() - 1000));
        assertNotNull(bob.refresh("/"));
    }

    @Test
    @Tag("confluence")
    void anonymousVisitorAcknowledgesUnderHisCookieId() throws Exception {
        // Only "Visitors" can intercept a visitor: the first announcement needs a group an
        // anonymous visitor cannot have, and the banner is narrowed to one user key.
        announce("Developers", "intercept", ",\"anonymous\":\"true\",\"filterGroups\":\"true\",\"targetGroup\":\"developers\"");
        int id = announce("Visitors", "intercept", ",\"anonymous\":\"true\"");
        int aliceOnly = announce("Alice only", "banner", ",\"anonymous\":\"true\"");
        change(aliceOnly, n -> { n.setFilterUser(true); n.setTargetUser("JIRAUSER10101:alice"); });
        Browser visitor = new Browser(null);
        String approval = visitor.refresh("/");
        assertEquals(APPROVAL + "?redirectURL=%2F", approval);
        // The anonymous id cookie is set by the time of the redirect, and the acknowledgement is
        // stored under that id, so another visitor with a fresh id is still intercepted.
        String anonymousId = visitor.cookie("com.norsabex.anonymous");
        assertNotNull(anonymousId);
        assertTrue(visitor.get(approval).body().contains("Hi anonymous"));

        assertNotNull(Browser.refresh(answer(visitor, id, "acknowledged", System.currentTimeMillis(), "/")));
        assertNull(visitor.refresh("/"));
        assertEquals(anonymousId, service().getThisNotification(id).getAnonUsers()[0].getAnonId());
        assertNotNull(new Browser(null).refresh("/"), "another visitor");
    }

    @Test
    void bannerShowsOnItsProjectsUntilDismissedAndAnnouncementsChange() throws Exception {
        // Targets ALPHA only: an issue key such as ALPHA-7 counts as that project, while BETA and
        // the root page must not show it.
        announce("Alpha down", "banner", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        Browser alice = new Browser("alice");
        HttpResponse<String> response = alice.get("/browse/ALPHA-7");
        String page = response.body();
        assertTrue(page.contains("class=\"announcer-banner") && page.contains("Hi alice"), page);
        // The token cookie must not be HttpOnly because the dismiss script reads it.
        assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("wit-announce-token=") && !c.contains("HttpOnly")),
                "the dismiss script reads it");
        assertFalse(alice.get("/browse/BETA").body().contains("Alpha down"));
        assertFalse(alice.get("/").body().contains("Alpha down"));

        // Copying the token into wit-announce-bnr dismisses the banner; creating any other
        // announcement, even a dialog, makes it show again, so a dismissal only holds while the
        // set of announcements is unchanged.
        alice.cookie("wit-announce-bnr", alice.cookie("wit-announce-token"));
        assertFalse(alice.get("/browse/ALPHA").body().contains("Alpha down"));
        announce("Other", "dialog", "");
        assertTrue(alice.get("/browse/ALPHA").body().contains("Alpha down"));
    }

    @Test
    void bannerTargetsProjectRolesCategoriesAndNewUsers() throws Exception {
        // The role filter is combined with the project filter and allows anonymous visitors; alice
        // holds the Developers role on ALPHA and bob does not, and a visitor must get a normal 200
        // page without that banner.
        int role = announce("Developers only", "banner", ",\"anonymous\":\"true\",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        change(role, n -> { n.setFilterProjectRole(true); n.setTargetProjectRole("Developers"); });
        int category = announce("Customers", "banner", "");
        change(category, n -> { n.setFilterCategory(true); n.setTargetCategories("Customer"); });
        int newUsers = announce("Welcome", "banner", "");
        change(newUsers, n -> n.setNewUserOption(true));

        Browser alice = new Browser("alice");
        String alpha = alice.get("/browse/ALPHA").body();
        assertTrue(alpha.contains("Developers only") && !alpha.contains("Customers") && !alpha.contains("Welcome"), alpha);
        assertTrue(alice.get("/browse/BETA").body().contains("Customers"));
        assertFalse(new Browser("bob").get("/browse/ALPHA").body().contains("Developers only"));
        HttpResponse<String> visitor = new Browser(null).get("/browse/ALPHA");
        assertEquals(200, visitor.statusCode(), visitor.body());
        assertFalse(visitor.body().contains("Developers only"), visitor.body());
        // The new-user option shows "Welcome" to an account on its first login.
        assertTrue(new Browser("newbie").get("/").body().contains("Welcome"), "first login");
    }

    @Test
    @Tag("bitbucket")
    @Tag("confluence")
    void dialogAndFlagsByProjectAndAcceptanceWithDwellTime() throws Exception {
        // dialog is limited to BETA; leftover has a group target but no group filter, so its group
        // is ignored; the untyped one checks that a null type does not break the lists.
        int dialog = announce("Beta dialog", "dialog", ",\"filterProjects\":true,\"targetProject\":[\"BETA\"]");
        int flag = announce("Flag", "flag", ",\"anonymous\":\"true\"");
        int leftover = announce("Leftover group", "flag", "");
        change(leftover, n -> n.setGroupTarget("developers"));
        change(announce("Untyped", "flag", ",\"anonymous\":\"true\""), n -> n.setType(null));
        Browser pam = new Browser("pam");
        // Without a target project there is no pending dialog and the body is empty.
        assertEquals("", pam.rest("/accept/dialog", null).body());
        JsonNode pending = json(pam.rest("/accept/dialog?target=BETA", null));
        assertEquals(dialog, pending.get("id").asInt());
        assertEquals("Hi pam", pending.get("contents").asText());
        assertEquals(flag, json(pam.rest("/accept/flags?target=ALPHA", null)).get(0).get("id").asInt());
        assertTrue(pam.get("/plugins/servlet/norsabex/announcer/dialog").body().contains("Beta dialog"));

        // Accept takes the id, loadTime as a string of epoch millis and the project key; five
        // seconds back gives a dwell time of at least 5000.
        String accept = "{\"id\":" + dialog + ",\"loadTime\":\"" + (System.currentTimeMillis() - 5000) + "\",\"key\":\"BETA\"}";
        assertEquals("success", json(pam.rest("/accept/accept", accept)).get("status").asText());
        assertTrue(service().getNotificationToUser(dialog).get(0).getDwellTime() >= 5000);
        assertEquals("", pam.rest("/accept/dialog?target=BETA", null).body());
        assertTrue(pam.get("/plugins/servlet/norsabex/announcer/dialog").body().contains("no announcement to acknowledge"));
        pam.rest("/accept/accept", "{\"id\":" + leftover + "}");
        assertEquals(1, service().getNotificationToUser(leftover).size(), "its group filter is off");

        // The REST calls refuse a browser with no session or cookie; once a visitor has loaded "/"
        // it can list and accept the anonymous flag, after which its flag list is empty.
        Browser nobody = new Browser(null);
        assertEquals(403, nobody.rest("/accept/dialog", null).statusCode());
        assertEquals(403, nobody.rest("/accept/flags", null).statusCode());
        assertEquals(403, nobody.rest("/accept/accept", "{\"id\":" + flag + "}").statusCode());
        Browser visitor = new Browser(null);
        visitor.get("/");
        assertEquals(flag, json(visitor.rest("/accept/flags", null)).get(0).get("id").asInt());
        assertEquals("success", json(visitor.rest("/accept/accept", "{\"id\":" + flag + "}")).get("status").asText());
        assertEquals(0, json(visitor.rest("/accept/flags", null)).size());
    }

    @Test
    void weeklyHoursAreTheBrowsersHours() throws Exception {
        int id = announce("Office hours", "flag", "");
        // Picking shifts by half of day keeps the ±60 case on the JVM's date: in the morning -60
        // moves the browser one hour later, in the afternoon +60 one hour earlier, while the 720
        // shifts go twelve hours the other way onto another date; only the ±60 case expects the
        // flag.
        boolean morning = LocalTime.now().getHour() < 12;
        // the offset as the browser's script gives it (minutes, positive west), relative to this JVM's zone
        for (int shift : new int[]{morning ? -60 : 60, morning ? 720 : -720}) {
            // Example: with the JVM at UTC+1 and shift -60, offset is -60 - 60 = -120, a browser
            // at UTC+2.
            int offset = shift - ZonedDateTime.now().getOffset().getTotalSeconds() / 60;
            change(id, n -> { n.setDateRestrict(true); n.setStartDate(new Date(System.currentTimeMillis() - 3600_000)); n.setEndDate(new Date(253402108200000L));
                n.setCustomRecurrenceOption(true); n.setRecurringWeeklyType(true); n.setSelectedDays("1#2#3#4#5#6#7");
                n.setWeeklyStartTime("00:00"); n.setWeeklyEndTime("23:59"); n.setBrowserOffset(offset); });
            assertEquals(Math.abs(shift) == 60 ? 1 : 0, json(new Browser("bob").rest("/accept/flags", null)).size(), "the browser's day, shifted by " + shift);
        }
    }

    @Test
    @Tag("confluence")
    void loginShowsResetAnnouncementsAgain() throws Exception {
        // The reset button makes the announcement ask again on each new login, here a new Browser,
        // while "Once" stays acknowledged.
        int reset = announce("Each login", "intercept", ",\"filterUser\":true,\"targetUser\":[\"alice\"]");
        change(reset, n -> n.setResetButton(true));
        int once = announce("Once", "intercept", ",\"filterUser\":true,\"targetUser\":[\"alice\"]");
        Browser alice = new Browser("alice");
        answer(alice, reset, "acknowledged", System.currentTimeMillis(), "/");
        answer(alice, once, "acknowledged", System.currentTimeMillis(), "/");
        assertNull(alice.refresh("/"));

        Browser again = new Browser("alice");
        String form = again.get(again.refresh("/")).body();
        assertTrue(form.contains("Each login"), form);
        answer(again, reset, "acknowledged", System.currentTimeMillis(), "/");
        assertNull(again.refresh("/"), "the other stays acknowledged");
    }

    @Test
    @Tag("bitbucket")
    @Tag("confluence")
    @Tag("stash")
    void profileListsAcknowledgementsAndResetWithdrawsOne() throws Exception {
        int flag = announce("Read me", "flag", ",\"filterUser\":true,\"targetUser\":[\"alice\"]");
        Browser alice = new Browser("alice");
        alice.rest("/accept/accept", "{\"id\":" + flag + "}");
        // The profile page lists acknowledged titles as list items, and the announcer's profile
        // servlet shows them with variables replaced.
        assertTrue(alice.get("/secure/ViewProfile.jspa").body().contains("<li>Read me</li>"));
        String page = alice.get("/plugins/servlet/norsabex/profile/notifications").body();
        assertTrue(page.contains("Read me") && page.contains("Hi alice"), page);

        // Reset takes the id as a string and withdraws the acknowledgement, so the flag is pending
        // again.
        assertEquals(200, alice.rest("/profile/reset", "{\"id\":\"" + flag + "\"}").statusCode());
        assertFalse(alice.get("/plugins/servlet/norsabex/profile/notifications").body().contains("Read me"));
        assertEquals(flag, json(alice.rest("/accept/flags", null)).get(0).get("id").asInt());
        assertTrue(new Browser(null).get("/plugins/servlet/norsabex/profile/notifications").body().contains("you have to be logged in"));
    }
}
