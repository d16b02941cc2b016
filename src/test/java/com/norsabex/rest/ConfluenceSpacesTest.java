/*
 * Checks the plugin on a Confluence host, where spaces serve as the announcements' projects and
 * team labels as their categories, and where scheduled work runs under job ids ending in
 * Confluence-trigger. Announcements are made through the UserAnnouncementsTest and
 * NotificationEndPointTest helpers. Jobs are started at once with run, and results are read back
 * through REST, the host's scheduler or Active Objects. The status page tests post settings
 * through the admin servlets and put an incident into the host's outside StatusPageApi before
 * running its polling job.
 */
package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.scheduler.config.JobId;
import com.norsabex.ao.AnonUser;
import host.Browser;
import host.HostTest;
import host.outside.StatusPageApi;
import host.scheduler.HostSchedulerService;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.NotificationEndPointTest.in;
import static com.norsabex.rest.NotificationEndPointTest.listed;
import static com.norsabex.rest.UserAnnouncementsTest.announce;
import static com.norsabex.rest.UserAnnouncementsTest.change;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Confluence's spaces and team labels as the jobs' projects and categories, and its job-config jobs. */
@Tag("confluence")
class ConfluenceSpacesTest extends HostTest {
    /**
     * Starts the named job at once on the host's scheduler; a false answer fails the test with the
     * job id as its message.
     */
    static void run(String job) {
        assertTrue(host.get(HostSchedulerService.class).runNow(JobId.of(job)), job);
    }

    @Test
    void bannerShowsOnTheTargetedSpacesPagesOnly() throws Exception {
        // One banner targets space ALPHA as a project, and the next targets the Customer category
        // through change.
        announce("Alpha down", "banner", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        change(announce("Customers", "banner", ""), n -> { n.setFilterCategory(true); n.setTargetCategories("Customer"); });
        Browser alice = new Browser("alice");
        // A page in ALPHA shows only the project banner, not the category one.
        String alpha = alice.get("/display/ALPHA/Home").body();
        assertTrue(alpha.contains("class=\"announcer-banner") && alpha.contains("Alpha down") && !alpha.contains("Customers"), alpha);
        // BETA shows the Customer banner, so on this host BETA carries that team label, and it
        // lacks the ALPHA banner.
        String beta = alice.get("/display/BETA").body();
        assertTrue(beta.contains("Customers") && !beta.contains("Alpha down"), beta);
        // The root page belongs to no space, so no banner markup appears there.
        assertFalse(alice.get("/").body().contains("announcer-banner"));
    }

    @Test
    void pickersAnswerGroupsAndTeamLabels() throws Exception {
        // The group picker lists both jira groups with their total. The category picker, given
        // Customer, answers only Internal. Projects answer an empty object.
        assertEquals("{\"total\":2,\"groups\":[\"jira-administrators\",\"jira-software-users\"]}", PickerEndPointTest.pick("groups", "jira", ""));
        assertEquals("{\"total\":1,\"categories\":[\"Internal\"]}", PickerEndPointTest.pick("categories", "", "Customer"));
        assertEquals("{}", PickerEndPointTest.pick("projects", "", ""));
    }

    @Test
    void temporalAndCleanUpJobsRunOnTheirJobConfigs() throws Exception {
        // A time window that opens one day from now and closes a day later; in() formats those
        // times.
        int window = create(entry("Window", ",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"toDateTime\":\"" + in(2) + "\"}"));
        run("temporal-announcement-Confluence-trigger");
        // Run now, the temporal job leaves the window inactive because it has not opened yet.
        assertEquals("false", listed().get(String.valueOf(window)).get("temp_active").asText());
        ScheduledJobsTest.move(window, 60_000, null);
        // After ScheduledJobsTest.move shifts the window, the same job marks it active.
        run("temporal-announcement-Confluence-trigger");
        assertEquals("true", listed().get(String.valueOf(window)).get("temp_active").asText());

        int guests = create(entry("Guests", ",\"anonymous\":\"true\""));
        // A guest named old-guest accepts the anonymous announcement, which creates its AnonUser
        // row.
        ScheduledJobsTest.send("/accept/accept", null, "old-guest", "{\"id\":" + guests + ",\"loadTime\":\"" + (System.currentTimeMillis() - 4000) + "\"}");
        ActiveObjects ao = host.get(ActiveObjects.class);
        AnonUser old = ao.find(AnonUser.class, "ANON_ID = ?", "old-guest")[0];
        // Back-dates the row 31 days, so the cleanup job counts it as old.
        old.setCreated(Date.from(Instant.now().minus(31, ChronoUnit.DAYS)));
        old.save();
        run("anon-user-clean-Confluence-trigger");
        // The row is gone, but the announcement still counts one anonymous acknowledgement:
        // cleanup removes the visitor, not the count.
        assertEquals(0, ao.find(AnonUser.class, "ANON_ID = ?", "old-guest").length);
        assertEquals(1, UserAnnouncementsTest.service().getThisNotification(guests).getNumAnon());
    }

    @Test
    void savingTheStatusPageTokenReschedulesItsJob() throws Exception {
        Browser admin = new Browser("admin");
        HostSchedulerService scheduler = host.get(HostSchedulerService.class);
        // Reused by both passes, so after the loop it holds the next run for the 60-minute
        // setting.
        Calendar next = Calendar.getInstance();
        // Each save of the token form must move the job's next run to within the chosen period: at
        // most 60 000 ms for 1 minute and 3 600 000 ms for 60.
        for (String minutes : new String[]{"1", "60"}) {
            admin.post("/plugins/servlet/norsabex/admin/statuspage/token", "baseUrl", "", "apiToken", "t", "pollingFreq", minutes, "announcementPrefix", "");
            next.setTime(scheduler.nextRunTime(JobId.of("status-page-Confluence-trigger")));
            assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= Integer.parseInt(minutes) * 60_000L, minutes);
        }
        // Neither field is negative, so the sum is zero only when the next run falls on minute 0,
        // second 0.
        assertEquals(0, next.get(Calendar.MINUTE) + next.get(Calendar.SECOND), "hourly at the full hour");
    }

    @Test
    void incidentDatesShowTheirTimeAndLeaveTheSitesDateFormatAlone() throws Exception {
        Browser admin = new Browser("admin");
        String pages = "/plugins/servlet/norsabex/admin/statuspage";
        // Points the plugin at the outside StatusPageApi's URL, with the token sp-token and hourly
        // polling.
        admin.post(pages + "/token", "baseUrl", host.outside(StatusPageApi.NAME).url() + "/v1/pages/", "apiToken", "sp-token", "pollingFreq", "60", "announcementPrefix", "");
        // A configuration for page main that turns incidents in the investigating status into
        // dialogs.
        admin.post(pages + "/config", "name", "Main", "status-pages", "main", "notificationType", "1", "active", "on", "announcementType", "dialog", "eol", "2h", "statuses", "investigating");
        // The incident time is 90 minutes ago, cut to whole seconds so it survives the ISO text
        // round trip unchanged.
        Date at = Date.from(Instant.now().minus(90, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS));
        // The incident is posted straight to the outside API, with the same OAuth token the plugin
        // was given.
        HttpRequest incident = HttpRequest.newBuilder(URI.create(host.outside(StatusPageApi.NAME).url() + "/v1/pages/main/incidents.json")).header("Authorization", "OAuth sp-token")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Slow logins\",\"status\":\"investigating\",\"body\":\"x\",\"updated_at\":\"" + at.toInstant() + "\"}")).build();
        // The API's answer carries the incident's id, which the incident endpoint takes as its
        // key.
        String key = JSON.readTree(HttpClient.newHttpClient().send(incident, HttpResponse.BodyHandlers.ofString()).body()).get("id").asText();
        run("status-page-Confluence-trigger");

        // The plugin's view of the incident gives its start with hours and minutes.
        String shown = JSON.readTree(admin.get(pages + "/incident?key=" + key).body()).get("startDate").asText();
        assertEquals(new SimpleDateFormat("MMM dd, yyyy HH:mm").format(at), shown);
        // The site's own date formatter still prints the date alone, so showing the time did not
        // change the site's format.
        DateFormatter site = host.get(UserAccessor.class).getConfluenceUserPreferences(null).getDateFormatter(host.get(FormatSettingsManager.class), null);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(at), site.format(at));
    }
}
