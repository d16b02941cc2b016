/*
 * Exports one notification's report as CSV and mails it. It takes its input from the global plugin
 * setting "norsabex-announcer.reportParams", not from the job's parameters, so each run uses
 * whatever map was stored there last. The steps after loading the notification are the same as in
 * the job-config runner. The notification's export status is true while the file is written and
 * the mail is sent, and it goes back to false on success or on any exception once the notification
 * has been loaded.
 */
package com.norsabex.job;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.ReportService;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.apache.commons.csv.CSVPrinter;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceAnnouncerReportJob implements JobRunner {
    private final Logger logger = LoggerFactory.getLogger(ConfluenceAnnouncerReportJob.class);
    private final ReportService reportService;
    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;
    /**
     * This is the only source of the notification id and the recipient for this job.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    public ConfluenceAnnouncerReportJob(ReportService reportService,
                                        NotificationService notificationService,
                                        LicenseCounter licenseCounter,
                                        PluginSettingsFactory pluginSettingsFactory) {
        this.reportService = reportService;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Declared before the try so the catch can see it. It stays null until the notification
        // loads, and the catch uses that to skip resetting the flag.
        Notification theNotification = null;
        try {
            logger.info("Executing of Report job.... ");

            // Reads the map stored under "norsabex-announcer.reportParams". A missing map and a
            // missing id both end in a failed response with the same message.
            Map<String, Object> reportParams = (Map<String, Object>) pluginSettingsFactory.createGlobalSettings().get("norsabex-announcer.reportParams");
            if (reportParams == null) {
                logger.error("Tried to run job without an notificationId parameter?!");
                return JobRunnerResponse.failed("Tried to run job without an notificationId parameter?!");
            }
            // A value of another type ends in a ClassCastException, which is caught below as a
            // failed response.
            Integer notificationId = (Integer) reportParams.get("announcerNotifId");
            // This is an email value taken from settings. It goes into the same sendEmail
            // parameter that the other report runner fills with a user key.
            String toUserEmail = (String) reportParams.get("announcerNotifEmail");

            if (notificationId == null) {
                logger.error("Tried to run job without an notificationId parameter?!");
                return JobRunnerResponse.failed("Tried to run job without an notificationId parameter?!");
            }

            theNotification = notificationService.getThisNotification(notificationId);

            if (theNotification == null) {
                logger.error("The notification with id=" + notificationId + " no longer exists!");
                return JobRunnerResponse.failed("The notification with id=" + notificationId + " no longer exists!");
            }

            // Export status is true while the export and mail run. The success path below and the
            // catch set it back to false.
            notificationService.saveNotificationExportStatus(theNotification, true);

            String exportedFilePath = reportService.fetchExportFilePath(theNotification);
            File file = new File(exportedFilePath);
            // The printer is flushed and closed before the writer closes, so the file is complete
            // before the mail step reads its path.
            try (FileWriter fw = new FileWriter(file)) {
                CSVPrinter csvFilePrinter = reportService.exportCSV(theNotification, fw);
                if (csvFilePrinter != null) {
                    csvFilePrinter.flush();
                    csvFilePrinter.close();
                }
            }
            logger.debug("Announcer - Preparing to send mail");
            licenseCounter.sendEmail(theNotification, toUserEmail, exportedFilePath);
            notificationService.saveNotificationExportStatus(theNotification, false);

            return JobRunnerResponse.success();
        } catch (Exception e) {
            // The null check covers failures that happen before the lookup succeeds, such as
            // reading settings or casting the map, when no flag has been set.
            if (theNotification != null) {
                notificationService.saveNotificationExportStatus(theNotification, false);
            }
            e.printStackTrace();
            // Logs the exception's toString, which includes its class and message.
            logger.error("Email cannot be sent due to this error : " + e);
            return JobRunnerResponse.failed(e);
        }
    }
}
