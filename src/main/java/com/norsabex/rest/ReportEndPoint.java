/*
 * Serves the admin acceptance report for one notification: a paged JSON list of users, a CSV
 * export, and a flag telling whether a CSV export is active. The paged report picks one of three
 * user sources in fetchUserDetails, then getNotificationReport cuts out the requested page, sorts
 * it and shifts the pagination window using getPagePosition. The CSV export streams straight into
 * the servlet response for up to EXPORT_USER_SIZE users and otherwise schedules a background
 * report job keyed by the notification ID. Every endpoint first looks the notification up by its
 * path id and stops early when it is missing.
 */
package com.norsabex.rest;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.status.JobDetails;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationUser;
import com.norsabex.job.AnnouncerReportJobRunner;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.entities.report.NotificationReport;
import com.norsabex.rest.entities.report.UserReport;
import com.norsabex.services.ReportService;

import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/admin/report")
public class ReportEndPoint
{

    private static final Logger logger = LoggerFactory.getLogger(ReportEndPoint.class);
    /**
     * Up to and including 2000 users the CSV is written during the request; above that the export
     * is handed to a scheduled job instead.
     */
    private final int EXPORT_USER_SIZE = 2000;
    /**
     * Prefix for scheduler job ids; toJobId appends the notification ID, so each notification maps
     * to exactly one job id.
     */
    private static final String JOB_ID_PREFIX = "AnnouncerJob for id=";

    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;
    private final ReportService reportService;
    private final SchedulerService schedulerService;

    @Inject
    public ReportEndPoint(final NotificationService notificationService,
                          final LicenseCounter licenseCounter,
                          final ReportService reportService,
                          final SchedulerService schedulerService
    )
    {
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.reportService = reportService;
        this.schedulerService = schedulerService;
    }

    @Path("/{id}/export-csv/status")
    @Produces({"application/json"})
    @GET
    public Response checkExportProgress(final @PathParam("id") Integer id,
                                        @Context HttpServletResponse response)
    {
        // Returns 404 for an unknown id; otherwise the body is a one-entry JSON object holding the
        // notification's active-CSV-export flag.
        Notification theNotification = notificationService.getThisNotification(id);
        if (theNotification == null)
        {
            return Response.status(Response.Status.NOT_FOUND).entity(String.format("This notification with ID: %s has not been found. Skipping report generation.", String.valueOf(id))).build();
        } else
        {
            Map<String, Boolean> result = new WeakHashMap<>();
            result.put("isExportCsv", theNotification.getActiveExportCsv());
            return Response.ok(result).build();
        }

    }

    @Path("/{id}/export-csv")
    @Produces({"application/octet-stream"})
    @GET
    public Response exportReportAsCSV(final @PathParam("id") Integer id,
                                      @Context HttpServletResponse response)
    {
        Notification theNotification = notificationService.getThisNotification(id);
        CSVPrinter csvFilePrinter;
        int totalAcceptedUsers = 0;
        if (theNotification == null)
        {
            return Response.status(Response.Status.NOT_FOUND).entity(String.format("This notification with ID: %s has not been found. Skipping report generation.", String.valueOf(id))).build();
        } else
        {
            // A null user array counts as zero users, so it takes the direct streaming path.
            NotificationUser[] acceptedUsers = theNotification.getNotificationUsers();
            totalAcceptedUsers = acceptedUsers != null ? acceptedUsers.length : 0;
            try
            {
                if (totalAcceptedUsers <= EXPORT_USER_SIZE)
                {
                    // The CSV is written as UTF-8 straight into the servlet output stream rather
                    // than into the JAX-RS entity.
                    OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                    csvFilePrinter = reportService.exportCSV(theNotification, osw);
                    // When exportCSV returns null, no headers are set and the method still falls
                    // through to the empty 200 response.
                    if (csvFilePrinter != null)
                    {
                        // The current time in milliseconds makes each download's filename
                        // distinct.
                        response.setHeader("Content-Disposition", "attachment; filename=" + "announcer_report_" + System.currentTimeMillis() + ".csv");
                        response.setContentType("text/csv");
                        // Flushing pushes any rows still buffered in the printer and writer into
                        // the response.
                        csvFilePrinter.flush();
                    }
                } else
                {
                    // On Confluence the scheduling is delegated to licenseCounter; any other
                    // application type builds and schedules the job here through SchedulerService.
                    if ("CONFLUENCE".equals(licenseCounter.getApplicationType()))
                    {
                        licenseCounter.scheduleAnnouncerReportJob(id);
                    } else
                    {
                        // The job runner receives the notification ID and the requesting user's
                        // key as its only parameters.
                        Map<String, Serializable> parameters = ImmutableMap.of("notificationId", theNotification.getID(), "currentUserKey", licenseCounter.getCurrentUserKey());
                        JobConfig jobConfig = JobConfig.forJobRunnerKey(AnnouncerReportJobRunner.ANNOUNCER_JOB)
                                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                                .withParameters(parameters);
                        logger.debug("Scheduling job with the job config =" + jobConfig);
                        try
                        {
                            // Because the id is derived only from the notification ID, a second
                            // large export for the same notification targets the same job.
                            JobId jobId = toJobId(theNotification);
                            JobDetails existing = schedulerService.getJobDetails(jobId);
                            // An existing job is only logged; scheduling below goes ahead either
                            // way.
                            if (existing != null) {
                                logger.debug("We will be replacing an existing job with jobId=" + jobId + ": " + existing);
                            }
                            schedulerService.scheduleJob(jobId, jobConfig); // replaces any existing job with the same id
                            logger.debug("Successfully scheduled jobId=" + jobId);
                        }
                        catch (SchedulerServiceException sse)
                        {
                            logger.error(sse.getLocalizedMessage());
                            // A scheduler failure yields 500 with the notification title in the
                            // message; any other exception on either path is caught below and
                            // answered the same way.
                            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.format("Unable to create job for  the announcement with '%s'. Skipping report generation.", theNotification.getTitle())).build();
                        }
                    }
                }
            } catch (Exception e)
            {
                logger.error("Announcer-report-export : Exception while export", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.format("Unable to create job for the announcement with '%s'. Skipping report generation.", theNotification.getTitle())).build();
            }
        }
        // Both the streamed CSV and the scheduled job end here with 200 and no entity.
        return Response.ok().build();
    }

    private JobId toJobId(Notification theNotification)
    {
        return JobId.of(JOB_ID_PREFIX + theNotification.getID());
    }

    @Path("/{id}/{page}")
    @GET
    @Produces({"application/json"})
    public Response notificationReport(final @PathParam("id") Integer id,
                                       final @PathParam("page") Integer page,
                                       final @QueryParam("startPage") Integer startPage,
                                       final @QueryParam("endPage") Integer endPage,
                                       final @QueryParam("status") String status,
                                       final @QueryParam("pageSize") Integer pageSize,
                                       final @QueryParam("searchTerm") String searchTerm)
    {
        // An unknown notification and a status other than "all" or "accepted" are both rejected
        // with 400 before any user lookup.
        Notification notification = notificationService.getThisNotification(id);
        if (notification == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (StringUtils.isBlank(status))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        } else if (!status.equals("all") && !status.equals("accepted"))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // page and pageSize are unboxed to int when passed on, so both must be present in the
        // request.
        Map<String, Object> usersMap = fetchUserDetails(notification, status, pageSize, page, searchTerm);
        // Same user-targeting test as the first branch of fetchUserDetails, passed through so the
        // client knows which source was used.
        boolean isTargetingUsers = notification.getFilterUser() && StringUtils.isNotBlank(notification.getTargetUser());
        NotificationReport report = getNotificationReport(page, startPage, endPage, pageSize, usersMap, isTargetingUsers);
        ObjectMapper mapper = new ObjectMapper();
        // Serializes the report from its fields directly, whatever their visibility, instead of
        // relying on getters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        String reportResponse = null;
        try
        {
            reportResponse = mapper.writeValueAsString(report);
        } catch (JsonProcessingException e)
        {
            // On a serialization failure the exception is only logged at debug level and the 200
            // response carries a null body.
            logger.debug(String.format("Failed to process JSON acceptance report: %s", e.getMessage()));
        }
        return Response.ok(reportResponse).build();
    }

    private Map<String, Object> fetchUserDetails(Notification theNotification, String status, int usersPerPage, int page, String searchTerm)
    {
        Map<String, Object> usersMap = new WeakHashMap<>();
        // Order matters: a user target wins over a group target, and only when neither is set (or
        // the group target is blank) are all active users used.
        if (theNotification.getFilterUser() && StringUtils.isNotBlank(theNotification.getTargetUser()))
        {
            usersMap = reportService.getTargetedUsers(theNotification, searchTerm, status, usersPerPage, page);
        } else if (theNotification.getFilterGroups() && theNotification.getGroupTarget() != null && !theNotification.getGroupTarget().trim().equals(""))
        {
            logger.debug("Using filtered groups");
            usersMap = reportService.getUsersInGroup(theNotification, searchTerm, status, usersPerPage, page);
        } else
        {
            logger.debug("Using all groups");
            usersMap = reportService.getActiveUsers(theNotification, searchTerm, status, usersPerPage, page);
        }
        return usersMap;
    }

    private NotificationReport getNotificationReport(Integer page, Integer startPage, Integer endPage, int usersPerPage, Map<String, Object> usersMap, boolean isTargetingUsers)
    {
        NotificationReport report = new NotificationReport();
        // The report service map is expected to hold the users list under "users" and the total
        // count under "userSize" as an Integer.
        List<UserReport> users = (List<UserReport>) usersMap.get("users");
        int totalSize = (int) usersMap.get("userSize");
        report.setSize(totalSize);
        // Float division then ceiling, e.g. 25 users at 10 per page gives 3 pages.
        int totalPages = (int) Math.ceil((float) totalSize / usersPerPage);

        // endPage -1 asks the server to pick the first window: 5 pages, or fewer when there are
        // fewer pages, e.g. 3 pages gives endPage 3.
        if (endPage == -1)
        {
            endPage = totalPages >= 5 ? 5 : totalPages;
        }

        // Cut the requested page out when the full user list was returned
        if (totalSize == users.size() && totalSize > usersPerPage)
        {
            // Only when the service returned every user is the page cut here, e.g. 25 users, 10
            // per page: page 2 takes indexes 10 to 20, page 3 fails this test and takes 20 to 25.
            if (totalSize >= (page - 1) * usersPerPage + usersPerPage)
            {
                users = users.subList((page - 1) * usersPerPage, ((page - 1) * usersPerPage + usersPerPage));
            } else
            {
                users = users.subList((page - 1) * usersPerPage, totalSize);
            }
        }

        // Most recent acceptance first; users with no accepted date go to the end.
        Collections.sort(users, Comparator.comparing(UserReport::getAcceptedDate, Comparator.nullsLast(Comparator.reverseOrder())));
        report.setUsers(users);

        int position = getPagePosition(startPage, page, endPage);
        // The window stays put when the page is its middle, is the first page or is the last page.
        if (position == 0 || page == 1 || page == totalPages)
        {
            report.setStartPage(startPage);
            report.setEndPage(endPage);
        } else
        {
            // Pages left of the middle move the window left by 1 or 2, but by one less when page 2
            // is reached, so it never starts before page 1.
            if (position == -1)
            {
                if (page - 1 == 1)
                {
                    report.setStartPage(startPage);
                    report.setEndPage(endPage);
                } else
                {
                    report.setStartPage(startPage - 1);
                    report.setEndPage(endPage - 1);
                }
            }
            else if (position == -2)
            {
                if (page - 1 == 1)
                {
                    report.setStartPage(startPage - 1);
                    report.setEndPage(endPage - 1);
                } else
                {
                    report.setStartPage(startPage - 2);
                    report.setEndPage(endPage - 2);
                }
            }
            else if (position == 1)
            {
                // Pages right of the middle move the window right by 1 or 2, but by one less when
                // the next page is the last, e.g. window 3 to 7 at page 7 of 20 becomes 5 to 9,
                // yet of 8 pages becomes 4 to 8.
                if (page + 1 == totalPages)
                {
                    report.setStartPage(startPage);
                    report.setEndPage(endPage);
                } else
                {
                    report.setStartPage(startPage + 1);
                    report.setEndPage(endPage + 1);
                }
            }
            else if (position == 2)
            {
                if (page + 1 == totalPages)
                {
                    report.setStartPage(startPage + 1);
                    report.setEndPage(endPage + 1);
                } else
                {
                    report.setStartPage(startPage + 2);
                    report.setEndPage(endPage + 2);
                }

            } else
            {
                report.setStartPage(startPage);
                report.setEndPage(endPage);
            }
        }

        report.setTargetingUsers(isTargetingUsers);
        return report;
    }

    /**
     * Places page within a five-page window relative to its middle: 0 at the middle, -1 or 1 just
     * inside it, -2 or 2 at the window's ends.
     */
    private int getPagePosition(Integer startPage, Integer page, Integer endPage)
    {
        int sum = 0;
        int middleNo = 0;
        for (int i = startPage; i <= endPage; i++)
        {
            sum += i;
        }

        // Dividing the sum by 5 gives the middle page of a five-page window, e.g. 3 to 7 sums to
        // 25, so the middle is 5; page 7 returns 2, page 6 returns 1, page 4 returns -1, page 3
        // returns -2.
        middleNo = sum / 5;
        if (page == middleNo)
        {
            return 0;
        } else if (page > middleNo && page.equals(endPage))
        {
            return 2;
        } else if (page > middleNo && page < endPage)
        {
            return 1;
        } else if (page < middleNo && page.equals(startPage))
        {
            return -2;
        } else if (page < middleNo && page > startPage)
        {
            return -1;
        } else
        {
            // Pages outside the window, or any case not matched above, are treated as the middle
            // so the window is left unchanged.
            return 0;
        }
    }
}
