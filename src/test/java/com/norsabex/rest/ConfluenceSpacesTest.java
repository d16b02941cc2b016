package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.config.JobId;
import com.norsabex.ao.AnonUser;
import host.Browser;
import host.HostTest;
import host.scheduler.HostSchedulerService;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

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
    static void run(String job) {
        assertTrue(host.get(HostSchedulerService.class).runNow(JobId.of(job)), job);
    }

    @Test
    void bannerShowsOnTheTargetedSpacesPagesOnly() throws Exception {
        announce("Alpha down", "banner", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\"]");
        change(announce("Customers", "banner", ""), n -> { n.setFilterCategory(true); n.setTargetCategories("Customer"); });
        Browser alice = new Browser("alice");
        String alpha = alice.get("/display/ALPHA/Home").body();
        assertTrue(alpha.contains("class=\"announcer-banner") && alpha.contains("Alpha down") && !alpha.contains("Customers"), alpha);
        String beta = alice.get("/display/BETA").body();
        assertTrue(beta.contains("Customers") && !beta.contains("Alpha down"), beta);
        assertFalse(alice.get("/").body().contains("announcer-banner"));
    }

    @Test
    void pickersAnswerGroupsAndTeamLabels() throws Exception {
        assertEquals("{\"total\":2,\"groups\":[\"jira-administrators\",\"jira-software-users\"]}", PickerEndPointTest.pick("groups", "jira", ""));
        assertEquals("{\"total\":1,\"categories\":[\"Internal\"]}", PickerEndPointTest.pick("categories", "", "Customer"));
        assertEquals("{}", PickerEndPointTest.pick("projects", "", ""));
    }

    @Test
    void temporalAndCleanUpJobsRunOnTheirJobConfigs() throws Exception {
        int window = create(entry("Window", ",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"toDateTime\":\"" + in(2) + "\"}"));
        run("temporal-announcement-Confluence-trigger");
        assertEquals("false", listed().get(String.valueOf(window)).get("temp_active").asText());
        ScheduledJobsTest.move(window, 60_000, null);
        run("temporal-announcement-Confluence-trigger");
        assertEquals("true", listed().get(String.valueOf(window)).get("temp_active").asText());

        int guests = create(entry("Guests", ",\"anonymous\":\"true\""));
        ScheduledJobsTest.send("/accept/accept", null, "old-guest", "{\"id\":" + guests + ",\"loadTime\":\"" + (System.currentTimeMillis() - 4000) + "\"}");
        ActiveObjects ao = host.get(ActiveObjects.class);
        AnonUser old = ao.find(AnonUser.class, "ANON_ID = ?", "old-guest")[0];
        old.setCreated(Date.from(Instant.now().minus(31, ChronoUnit.DAYS)));
        old.save();
        run("anon-user-clean-Confluence-trigger");
        assertEquals(0, ao.find(AnonUser.class, "ANON_ID = ?", "old-guest").length);
        assertEquals(1, UserAnnouncementsTest.service().getThisNotification(guests).getNumAnon());
    }

    @Test
    void savingTheStatusPageTokenReschedulesItsJob() throws Exception {
        Browser admin = new Browser("admin");
        HostSchedulerService scheduler = host.get(HostSchedulerService.class);
        Calendar next = Calendar.getInstance();
        for (String minutes : new String[]{"1", "60"}) {
            admin.post("/plugins/servlet/norsabex/admin/statuspage/token", "baseUrl", "", "apiToken", "t", "pollingFreq", minutes, "announcementPrefix", "");
            next.setTime(scheduler.nextRunTime(JobId.of("status-page-Confluence-trigger")));
            assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= Integer.parseInt(minutes) * 60_000L, minutes);
        }
        assertEquals(0, next.get(Calendar.MINUTE) + next.get(Calendar.SECOND), "hourly at the full hour");
    }
}
