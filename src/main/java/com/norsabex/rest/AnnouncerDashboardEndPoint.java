/*
 * Lists notifications for a dashboard view. The GET endpoint requires limit, offset and active
 * query parameters and builds an Active Objects query from them, plus the optional filterProject,
 * through AnnouncerHelper.prepareQuery. Each returned entity is converted into a NotificationDTO
 * with the number of users counted for it. Inactive notifications also have their DTO passed to
 * the service to gather validation errors.
 */
package com.norsabex.rest;

import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.rest.dto.NotificationDTO;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/dashboard")
public class AnnouncerDashboardEndPoint {
    private static Logger logger = LoggerFactory.getLogger(AnnouncerDashboardEndPoint.class);
    private final NotificationService notificationService;

    @Inject
    public AnnouncerDashboardEndPoint(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Path("/notifications/")
    @GET
    @Produces("application/json")
    public Response getNotifications(@QueryParam("limit") String limit, @QueryParam("offset") String offset,
        @QueryParam("active") String active, @QueryParam("filterProject") String filterProject) {
        // A null, empty or whitespace-only value in any of the three required parameters yields
        // 400, while filterProject may be blank.
        if (StringUtils.isAnyBlank(active, limit, offset)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        Query query = AnnouncerHelper.prepareQuery(limit, offset, active,filterProject);
        Notification [] notifications = notificationService.getNotifications(query);
        List<NotificationDTO> notificationList = new ArrayList<>();
        // A null or empty result array yields an empty JSON list with status 200.
        if (ArrayUtils.isNotEmpty(notifications)) {
            for (Notification notification : notifications) {
                notificationList.add(convert(notification));
            }
        }
        return Response.ok(notificationList).build();
    }

    private NotificationDTO convert(Notification notification) {
        NotificationDTO notificationDTO = new NotificationDTO(notification);
        // Each entity costs one extra service call for its user count, and an inactive one costs a
        // second call for validation.
        notificationDTO.setTotalUserCount(notificationService.getNumUsers(notification));
        if (!notification.getActive()) {
          notificationService.getValidationErrors(notificationDTO, notification);
        }
        return notificationDTO;
    }
}
