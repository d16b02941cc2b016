/*
 * Runs a scheduled CSV export of one notification and mails it. The notification id and the
 * recipient user key come from the job's parameters, and the notification is loaded through the
 * notification service. The report service supplies the file path and writes the CSV into it, and
 * the license counter sends the mail with that path attached. The notification's export status is
 * set to true before the export and back to false after the mail or on any exception. A missing id
 * or a missing notification returns a failed response before the flag is touched.
 */
package com.norsabex.job;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.ReportService;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnouncerReportJobRunnerImpl implements AnnouncerReportJobRunner {
    private static final Logger logger = LoggerFactory.getLogger(AnnouncerReportJobRunnerImpl.class);

    private final ReportService reportService;
    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;

    public AnnouncerReportJobRunnerImpl(ReportService reportService, NotificationService notificationService, LicenseCounter licenseCounter) {
        this.reportService = reportService;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        Integer notificationId = (Integer) request.getJobConfig().getParameters().get(AnnouncerReportJobRunner.NOTIFICATION_ID);
        // Read by its literal key, not through a constant. It may be null, and it is passed
        // unchecked to sendEmail.
        String toUserKey = (String) request.getJobConfig().getParameters().get("currentUserKey");
        if (notificationId == null) {
            return JobRunnerResponse.failed("Tried to run job " + request.getJobId() + " without an awesomeId parameter?!");
        }

        // This lookup is outside the try, so an exception thrown here is not caught by the handler
        // below.
        Notification theNotification = notificationService.getThisNotification(notificationId);

        if (theNotification == null)
            return JobRunnerResponse.failed("The notification with id=" + notificationId + " no longer exists!");


        try {
            // Set before any file work so that the catch always has a true flag to reset.
            notificationService.saveNotificationExportStatus(theNotification, true);

            String exportedFilePath = reportService.fetchExportFilePath(theNotification);
            File file = new File(exportedFilePath);
            // The writer is closed by try-with-resources after the printer has been flushed and
            // closed. A null printer leaves whatever the writer already holds in the file.
            try (FileWriter fw = new FileWriter(file)) {
                CSVPrinter csvFilePrinter = reportService.exportCSV(theNotification, fw);
                if (csvFilePrinter != null) {
                    csvFilePrinter.flush();
                    csvFilePrinter.close();
                }
            }
            logger.debug("Announcer - Preparing to send mail");
            // Runs only after the file is fully written and closed, so the attachment path points
            // at a complete file.
            licenseCounter.sendEmail(theNotification, toUserKey, exportedFilePath);
            notificationService.saveNotificationExportStatus(theNotification, false);

            return JobRunnerResponse.success();
        } catch (Exception e) {
            // Any exception from the export, the file write or the mail leads here, so the flag
            // does not stay true after a failure.
            notificationService.saveNotificationExportStatus(theNotification, false);

            e.printStackTrace();
            logger.error("Email cannot be sent due to this error : " + e.getMessage() + "-" + e.getCause());
            return JobRunnerResponse.failed(e);
        }
    }


}
