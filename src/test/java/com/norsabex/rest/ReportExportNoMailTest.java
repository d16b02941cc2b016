/*
 * Schedules the export job directly, with the parameters the export endpoint uses, against host
 * data that has no mailFrom entry. It checks that the CSV is still written and that no mail folder
 * appears. It reuses ReportExportJobTest.awaitExport, so it also waits for the export flag to
 * clear.
 */
package com.norsabex.rest;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.norsabex.job.AnnouncerReportJobRunner;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.ReportPagesTest.ack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With no mail server in the host data the export job still writes the CSV, mails nothing and clears its flag. */
@Tag("jira")
class ReportExportNoMailTest extends HostTest {
    /**
     * Copies the bundled host data without its mailFrom entry into a temporary file and returns
     * that file's path.
     */
    static String hostData() throws Exception {
        ObjectNode data;
        try (InputStream in = HostTest.class.getResourceAsStream("/host-data.json")) {
            data = (ObjectNode) JSON.readTree(in);
        }
        data.remove("mailFrom");
        Path file = Files.createTempFile("host-data", ".json");
        JSON.writeValue(file.toFile(), data);
        return file.toString();
    }

    @Test
    void exportJobWritesTheFileButMailsNothing() throws Exception {
        int id = create(entry("Quiet", ""));
        ack(id, "alice", 2000);
        // The job id embeds the notification id, so each announcement gets its own export job.
        JobId job = JobId.of("AnnouncerJob for id=" + id);
        // what the export endpoint schedules past 2000 users
        host.get(SchedulerService.class).scheduleJob(job, JobConfig.forJobRunnerKey(AnnouncerReportJobRunner.ANNOUNCER_JOB)
                .withParameters(ImmutableMap.of("notificationId", id, "currentUserKey", "admin")));

        Path csv = host.home.resolve("announcer_report_export/notification_report_Quiet_" + id + ".csv");
        ReportExportJobTest.awaitExport(id, csv);
        assertTrue(Files.readString(csv).contains("\nalice,"));
        // No mail folder under the home means nothing was sent.
        assertFalse(Files.exists(host.home.resolve("mail")));
    }
}
