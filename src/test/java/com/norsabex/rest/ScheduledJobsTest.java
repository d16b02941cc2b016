/*
 * Runs the plugin's scheduled jobs on demand through the host's scheduler classes and checks their
 * effect on announcements. It covers date-window activation, each recurrence form, the clean-up of
 * old anonymous acknowledgements, and the recurring reset of acknowledgements with its timing. The
 * builders recurrence, selective and daily compose the recurrence part of an entry. move
 * back-dates a stored start or end instead of waiting, and send calls the REST API as a browser
 * would. Other tests reuse these helpers and the two job-key constants.
 */
package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.config.JobId;
import com.norsabex.ao.AnonUser;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToAnonUser;
import host.HostTest;
import host.scheduler.HostCompatibilityPluginScheduler;
import host.scheduler.HostSchedulerService;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.function.Predicate;

import static com.norsabex.rest.NotificationEndPointTest.acknowledgements;
import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.NotificationEndPointTest.in;
import static com.norsabex.rest.NotificationEndPointTest.listed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin's scheduled jobs, fired at once through the stand-in schedulers. */
@Tag("jira")
class ScheduledJobsTest extends HostTest {
    /**
     * Key of the activation job. It is used whole, with no id appended.
     */
    static final String TEMPORAL = "Temporal announcement activation job for id=";
    static final String CLEAN = "Anonymous user clean job";
    /**
     * One client shared by every send call; each request adds its own auth or cookie header.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * The fragment starts with a comma so it can follow entry's own fields. It runs indefinitely
     * from the given start, with custom wrapped as customRecurrence.
     */
    static String recurrence(String from, String custom) {
        return ",\"recurrence\":{\"fromDateTime\":\"" + from + "\",\"runIndefinitely\":true,\"customRecurrence\":{" + custom + "}}";
    }

    /**
     * Here type is weekly, monthly or lastDayOfMonth, and day is a lower-case weekday name, a
     * day-of-month number or empty.
     */
    static String selective(String type, String day) {
        return "\"selectiveWeekRecurrence\":{\"recurrenceType\":\"" + type + "\",\"recurrenceDay\":\"" + day + "\"}";
    }

    /**
     * Here type is days, weeks or months, and duration is the step: days with 3 means every third
     * day.
     */
    static String daily(String type, int duration) {
        return "\"dailyRecurrence\":{\"frequencyType\":\"" + type + "\",\"duration\":" + duration + "}";
    }

    /**
     * A Monday gives monday, the lower-case form the weekday fields take.
     */
    static String day(LocalDate date) {
        return date.getDayOfWeek().name().toLowerCase();
    }

    /** Moves the stored start (and end, when given) of an announcement, as time passing would. */
    static void move(int id, long startAgoMillis, Long endAgoMillis) {
        NotificationService service = host.get(NotificationService.class);
        Notification notification = service.getThisNotification(id);
        // Offsets are subtracted from now, so a positive value lies in the past: move(id, 60_000,
        // null) puts the start one minute back and leaves the end unchanged.
        notification.setStartDate(new Date(System.currentTimeMillis() - startAgoMillis));
        if (endAgoMillis != null) {
            notification.setEndDate(new Date(System.currentTimeMillis() - endAgoMillis));
        }
        service.saveNotification(notification);
    }

    /** The body of a JSON request as a browser sends it: as the user (null: anonymous with the guest cookie). */
    static String send(String path, String user, String guest, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl() + REST + path)).header("Accept", "application/json");
        if (user != null) {
            // Basic auth with the password equal to the user name.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        } else {
            request.header("Cookie", "com.norsabex.anonymous=" + guest);
        }
        // Without JSON the builder keeps its default GET.
        if (json != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        }
        // Only the body is returned, and the status code is not checked.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String tempActiveAfterActivationJob(int id) throws Exception {
        // Runs the activation job once, then reads the announcement's temp_active from the listing
        // as the text true or false.
        assertTrue(host.get(HostCompatibilityPluginScheduler.class).runNow(TEMPORAL));
        return listed().get(String.valueOf(id)).get("temp_active").asText();
    }

    @Test
    void activationJobOpensAndClosesADateWindow() throws Exception {
        // Replacing dialog with flag in the entry makes it a flag, so its visibility can be seen
        // through /accept/flags.
        int id = create(entry("Window", ",\"recurrence\":{\"fromDateTime\":\"" + in(1) + "\",\"toDateTime\":\"" + in(2) + "\"}").replace("dialog", "flag"));
        assertEquals("false", tempActiveAfterActivationJob(id));
        assertFalse(send("/accept/flags", "bob", null, null).contains("Window"));
        move(id, 60_000, null);
        assertEquals("true", tempActiveAfterActivationJob(id));
        assertTrue(send("/accept/flags", "bob", null, null).contains("Window"));
        // Start two minutes back and end one second back: the window is over, so the job closes it
        // and bob no longer sees the flag.
        move(id, 120_000, 1_000L);
        assertEquals("false", tempActiveAfterActivationJob(id));
        assertFalse(send("/accept/flags", "bob", null, null).contains("Window"));
    }

    @Test
    void activationJobFollowsEachRecurrenceForm() throws Exception {
        LocalDate today = LocalDate.now();
        String hours = "\"customWeekRecurrence\":{\"fromHours\":\"00:00\",\"toHours\":\"23:59\",\"weekdays\":[\"%s\"]}";
        // Each row holds a recurrence fragment, how far back the start is moved, and the expected
        // temp_active. Weekly and weekday-hour forms are active only for today's weekday, and
        // monthly only for today's day of month. A daily step of 1 day is expected active with the
        // start 1 hour back but not 2 days back.
        Object[][] forms = {
                {selective("weekly", day(today)), 3_600_000L, "true"},
                {selective("weekly", day(today.plusDays(1))), 3_600_000L, "false"},
                {selective("monthly", String.valueOf(today.getDayOfMonth())), 3_600_000L, "true"},
                {daily("days", 1), 3_600_000L, "true"},
                {daily("days", 1), 2 * 86_400_000L, "false"},
                {String.format(hours, day(today)), 3_600_000L, "true"},
                {String.format(hours, day(today.plusDays(1))), 3_600_000L, "false"},
        };
        for (Object[] form : forms) {
            int id = create(entry("Recurring", recurrence(in(1), (String) form[0])));
            move(id, (Long) form[1], null);
            assertEquals(form[2], tempActiveAfterActivationJob(id), (String) form[0]);
        }
    }

    @Test
    void cleanUpFoldsAnonymousAcknowledgementsOlderThan30Days() throws Exception {
        int id = create(entry("Guests", ",\"anonymous\":\"true\""));
        for (String guest : new String[]{"old-guest", "recent-guest"}) {
            // Both guests acknowledge with a loadTime 4 s in the past.
            assertTrue(send("/accept/accept", null, guest, "{\"id\":" + id + ",\"loadTime\":\"" + (System.currentTimeMillis() - 4000) + "\"}").contains("success"));
        }
        ActiveObjects ao = host.get(ActiveObjects.class);
        AnonUser old = ao.find(AnonUser.class, "ANON_ID = ?", "old-guest")[0];
        AnonUser recent = ao.find(AnonUser.class, "ANON_ID = ?", "recent-guest")[0];
        // 31 days lies past the 30-day limit, and 29 days lies within it.
        old.setCreated(Date.from(Instant.now().minus(31, ChronoUnit.DAYS)));
        old.save();
        recent.setCreated(Date.from(Instant.now().minus(29, ChronoUnit.DAYS)));
        recent.save();
        // The old guest's dwell is read before the job deletes its rows.
        long oldDwell = ao.find(NotificationToAnonUser.class, "ANON_USER_ID = ?", old.getID())[0].getDwellTime();

        assertTrue(host.get(HostCompatibilityPluginScheduler.class).runNow(CLEAN));
        // After the clean-up the announcement's anonymous count and total dwell hold exactly the
        // removed guest's values. The recent guest keeps its link row.
        assertEquals("1", listed().get(String.valueOf(id)).get("num_anon").asText());
        assertEquals(String.valueOf(oldDwell), listed().get(String.valueOf(id)).get("total_anon_dwell").asText());
        assertEquals(0, ao.find(AnonUser.class, "ANON_ID = ?", "old-guest").length);
        assertEquals(1, ao.find(NotificationToAnonUser.class, "ANON_USER_ID = ?", recent.getID()).length);
    }

    @Test
    void recurringJobResetsAcknowledgementsUntilDeactivated() throws Exception {
        // Monthly on the 15th, and the last day of the month with an empty day.
        String[][] forms = {{"Monthly", selective("monthly", "15")}, {"Last day", selective("lastDayOfMonth", "")}};
        int[] ids = new int[forms.length];
        for (int i = 0; i < forms.length; i++) {
            ids[i] = create(entry(forms[i][0], ""));
            // bob acknowledges before the PUT adds the recurrence, so each announcement has one
            // acknowledgement for the job to reset.
            call("POST", REST + "/accept/accept", "bob", "{\"id\":" + ids[i] + ",\"loadTime\":\"" + System.currentTimeMillis() + "\"}");
            assertEquals(200, call("PUT", REST + "/admin/notifications/" + ids[i], "admin", entry(forms[i][0], recurrence(in(1), forms[i][1]))).statusCode());
            assertEquals(1, acknowledgements(ids[i]));
        }
        HostSchedulerService scheduler = host.get(HostSchedulerService.class);
        // The reset job's id is the announcement id as text. Run on demand, the monthly job clears
        // its acknowledgement at once.
        assertTrue(scheduler.runNow(JobId.of(String.valueOf(ids[0]))));
        assertEquals(0, acknowledgements(ids[0]));
        LocalDate today = LocalDate.now();
        assertTrue(scheduler.runNow(JobId.of(String.valueOf(ids[1]))));
        // The last-day job clears its acknowledgement only when today is the month's last day, so
        // the expected count depends on the date.
        assertEquals(today.getDayOfMonth() == today.lengthOfMonth() ? 0 : 1, acknowledgements(ids[1]));

        // The status body is a list of id-to-flag maps. After deactivation, one more run leaves
        // the scheduler with no next run time.
        assertEquals(200, call("PUT", REST + "/admin/notifications/status", "admin", "[{\"" + ids[0] + "\":false}]").statusCode());
        assertTrue(scheduler.runNow(JobId.of(String.valueOf(ids[0]))));
        assertNull(scheduler.nextRunTime(JobId.of(String.valueOf(ids[0]))));
    }

    @Test
    void eachRecurrenceFormSchedulesItsResetAtTheStartTime() throws Exception {
        // The start is tomorrow at 09:30, formatted with the shared FORMAT so the entry can parse
        // it.
        LocalDateTime start = LocalDate.now().plusDays(1).atTime(9, 30);
        String from = start.format(DateTimeFormatter.ofPattern(NotificationEndPointTest.FORMAT));
        // Each row pairs a form with a check on the first scheduled time. For example, days with 3
        // requires the day-of-month gap from the start to be a multiple of 3, and lastDayOfMonth
        // requires day 28 or later.
        Object[][] forms = {
                {selective("monthly", "15"), (Predicate<LocalDateTime>) next -> next.getDayOfMonth() == 15},
                {selective("lastDayOfMonth", ""), (Predicate<LocalDateTime>) next -> next.getDayOfMonth() >= 28},
                {daily("days", 3), (Predicate<LocalDateTime>) next -> (next.getDayOfMonth() - start.getDayOfMonth()) % 3 == 0},
                {daily("weeks", 1), (Predicate<LocalDateTime>) next -> next.getDayOfWeek() == start.getDayOfWeek()},
                {daily("weeks", 2), (Predicate<LocalDateTime>) next -> (next.getDayOfMonth() - start.getDayOfMonth()) % 14 == 0},
                {daily("months", 2), (Predicate<LocalDateTime>) next -> next.getDayOfMonth() == start.getDayOfMonth()
                        && (next.getMonthValue() - start.getMonthValue()) % 2 == 0},
        };
        HostSchedulerService scheduler = host.get(HostSchedulerService.class);
        for (Object[] form : forms) {
            int id = create(entry("Cron", recurrence(from, (String) form[0])));
            // The next run time, in the system zone, must fall at 09:30, the start's time of day.
            LocalDateTime next = LocalDateTime.ofInstant(scheduler.nextRunTime(JobId.of(String.valueOf(id))).toInstant(), ZoneId.systemDefault());
            assertEquals(start.toLocalTime(), next.toLocalTime(), (String) form[0]);
            // The cast is unchecked because the rows are typed Object.
            @SuppressWarnings("unchecked")
            Predicate<LocalDateTime> occurs = (Predicate<LocalDateTime>) form[1];
            assertTrue(occurs.test(next), form[0] + " next " + next);
        }
    }
}
