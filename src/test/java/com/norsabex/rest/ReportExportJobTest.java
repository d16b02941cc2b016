/*
 * Drives the CSV export past the size at which it becomes a background job. hostData seeds 2001
 * extra users into a copy of the host data, and the test writes one acknowledgement row per user
 * through ActiveObjects before asking for the export. The endpoint answers at once with an empty
 * body. The status endpoint then shows the export running until the job has written the file under
 * the host home and mailed the admin. A second run with an over-long title checks that a failed
 * export clears the running flag.
 */
package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Past 2000 acknowledging users the CSV export is a job that writes the file and mails the admin. */
@Tag("jira")
@Tag("bitbucket")
@Tag("confluence")
class ReportExportJobTest extends HostTest {
    /**
     * One more than the 2000 acknowledging users past which the export becomes a job.
     */
    static final int USERS = 2001;

    /**
     * Reads the bundled host-data.json and appends users u1 to u2001, with ids from 1001, the
     * password equal to the name and an example.com address. It writes the result to a temporary
     * file and returns that file's path.
     */
    static String hostData() throws Exception {
        ObjectNode data;
        try (InputStream in = HostTest.class.getResourceAsStream("/host-data.json")) {
            data = (ObjectNode) JSON.readTree(in);
        }
        for (int i = 1; i <= USERS; i++) {
            data.withArray("users").addObject().put("id", 1000 + i).put("name", "u" + i).put("password", "u" + i).put("fullName", "User " + i).put("email", "u" + i + "@example.com");
        }
        Path file = Files.createTempFile("host-data", ".json");
        JSON.writeValue(file.toFile(), data);
        return file.toString();
    }

    @Test
    @Tag("stash")
    void largeExportIsWrittenUnderTheHomeAndMailedToTheAdmin() throws Exception {
        int id = NotificationEndPointTest.create(NotificationEndPointTest.entry("Big news", ""));
        NotificationService notifications = host.get(NotificationService.class);
        UserManager users = host.get(UserManager.class);
        ActiveObjects ao = host.get(ActiveObjects.class);
        Notification notification = notifications.getThisNotification(id);
        // the row confirmNotificationForUser writes, without its check over all earlier acknowledgements
        for (int i = 1; i <= USERS; i++) {
            NotificationToNotificationUser ack = ao.create(NotificationToNotificationUser.class);
            ack.setNotification(notification);
            ack.setNotificationUser(notifications.getNotificationUser(users.getUserProfile("u" + i)));
            ack.setAcceptDate(new Date());
            ack.setDwellTime(1000L);
            ack.save();
        }

        HttpResponse<String> export = call("GET", REST + "/admin/report/" + id + "/export-csv", "admin", null);
        assertEquals(200, export.statusCode());
        // An empty 200 body means the request only started the job.
        assertEquals("", export.body());
        boolean running = false;
        // Polls up to 100 times at 20 ms, about 2 s. The assignment inside the condition keeps the
        // last answer for the assertion below.
        for (int i = 0; i < 100 && !(running = exporting(id)); i++) {
            Thread.sleep(20);
        }
        assertTrue(running, "the export shows as running");

        // The job names the file from the title and the id, with the space in the title kept.
        Path csv = host.home.resolve("announcer_report_export/notification_report_Big news_" + id + ".csv");
        awaitExport(id, csv);
        List<String> lines = Files.readAllLines(csv);
        // No anonymous users, then 2001 real ones, each with a dwell of 1000 ms, so the average is
        // 1.00.
        assertEquals("0,0.00," + USERS + ",1.00", lines.get(3));
        // Seven fixed lines come before the rows, then one row per user.
        assertEquals(7 + USERS, lines.size());
        try (Stream<Path> files = Files.list(host.home.resolve("mail"))) {
            // The first file in the home's mail folder must be addressed to the admin and name the
            // CSV's path.
            String message = Files.readString(files.findFirst().orElseThrow());
            assertTrue(message.contains("To: admin@example.com"), message);
            assertTrue(message.contains(csv.toString()), message);
        }

        // a title too long for a file name fails the export, which then no longer shows as running
        notification.setTitle("Big news " + "x".repeat(240));
        notification.save();
        assertEquals(200, call("GET", REST + "/admin/report/" + id + "/export-csv", "admin", null).statusCode());
        // First waits up to about 2 s for the second export to show as running, then up to about 2
        // s more for it to stop.
        for (int i = 0; i < 100 && !exporting(id); i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 100 && exporting(id); i++) {
            Thread.sleep(20);
        }
        assertFalse(exporting(id));
    }

    static boolean exporting(int id) throws Exception {
        // Reads the isExportCsv flag from the status endpoint.
        return json(call("GET", REST + "/admin/report/" + id + "/export-csv/status", "admin", null)).get("isExportCsv").asBoolean();
    }

    /** Waits until the export job has written the file and cleared the notification's export flag. */
    static void awaitExport(int id, Path csv) throws Exception {
        // Up to 600 polls at 100 ms, about a minute. Both conditions are required, so a file that
        // exists while the flag is still set does not end the wait.
        for (int i = 0; i < 600; i++) {
            if (Files.exists(csv) && !exporting(id)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no export of " + csv);
    }
}
