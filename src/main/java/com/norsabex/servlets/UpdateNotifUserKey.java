/*
 * Lets an administrator fill in the missing user key of stored notification users. GET lists the
 * usernames of every notification user whose key is null. POST walks the same list, copies each
 * matching profile's key onto the record, and deletes any record whose username no longer
 * resolves, along with its notification links. It then hands the request to doGet so the refreshed
 * list is rendered. Both methods first pass the web sudo check and then require a logged-in admin;
 * anyone else gets the security-breach template.
 */
package com.norsabex.servlets;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugins.rest.common.security.LicensedOnly;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.ao.NotificationUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LicensedOnly
public class UpdateNotifUserKey extends HttpServlet {

    private static Logger logger = LoggerFactory.getLogger(UpdateNotifUserKey.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final NotificationService notificationService;
    private final ActiveObjects activeObjects;
    private final WebSudoManager webSudoManager;

    public UpdateNotifUserKey(
            final TemplateRenderer templateRenderer,
            final UserManager userManager,
            final NotificationService notificationService,
            final ActiveObjects activeObjects,
            final WebSudoManager webSudoManager) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.activeObjects = activeObjects;
        this.webSudoManager = webSudoManager;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // If the session has no valid web sudo, enforceWebSudoProtection takes over the response
        // and the method stops before any data is read.
        try {
            webSudoManager.willExecuteWebSudoRequest(req);
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(req, res);
            return;
        }
        Map<String, Object> context = new HashMap<>();

        UserProfile user = userManager.getRemoteUser();
        if (user != null && userManager.isAdmin(user.getUserKey())) {

            // Only the usernames reach the template, so the page shows names rather than IDs or
            // keys.
            List<NotificationUser> notificationUsers = notificationService.getAllNotificationUsersWithKeyNull();
            List<String> users = notificationUsers
                    .stream()
                    .map(notifUser -> notifUser.getUser())
                    .collect(Collectors.toList());

            context.put("notificationUsers", users);


            res.setContentType("text/html");
            render("/templates/update-notif-userkey.vm", context, res);

        } else {
            context.put("message", "You are currently not logged in. Please log in " +
                    "order to confirm this announcement");

            render("/templates/security-breach.vm", context, res);

        }
    }

    /**
     * Writes the rendered template directly to the response writer, so the content type has to be
     * set before this call.
     */
    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }

    @Transactional
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        try {
            // Same web sudo gate as doGet, repeated here because a POST reaches this method
            // without passing through doGet first.
            webSudoManager.willExecuteWebSudoRequest(req);
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(req, res);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        UserProfile user = userManager.getRemoteUser();


        if (user != null && userManager.isAdmin(user.getUserKey())) {
            // Saves the package logger's level and forces INFO so the per-user progress lines
            // below are written even when the level is set higher.
            Level previousLevel = LogManager.getLogger("com.norsabex").getLevel();
            LogManager.getLogger("com.norsabex").setLevel(Level.INFO);
            List<NotificationUser> notificationUsers = notificationService.getAllNotificationUsersWithKeyNull();
            // totalSize counts every null-key user, while count grows only for updated ones. With
            // 10 found and 2 unresolved, the last progress line reads 8of 10.
            int totalSize =  notificationUsers.size();
            int count=0;
            try {
                for(NotificationUser notificationUser : notificationUsers) {
                    // The value from getUser is looked up as a username; a null profile means it
                    // no longer resolves to a user.
                    UserProfile userProfile = userManager.getUserProfile(notificationUser.getUser());
                    if(userProfile != null){
                        // Stores the key in its string form and saves each record on its own
                        // inside the loop.
                        notificationUser.setUserKey(userProfile.getUserKey().getStringValue());
                        notificationUser.save();
                        count += 1;
                        logger.info("Updating notification user : " + count +"of "+totalSize);
                    }else{
                        // The user no longer exists: drop the user and its notification links
                        logger.info("User does not exist in the system with username : "+notificationUser.getUser());
                        // Finds the link rows by the NOTIFICATION_USER_ID column and deletes them
                        // one by one before the user row, so no link is left holding the ID of a
                        // deleted user.
                        NotificationToNotificationUser[] notificationToNotificationUsers = activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_USER_ID = ? ", notificationUser.getID()));
                        for(NotificationToNotificationUser notificationToNotificationUser : notificationToNotificationUsers){
                            activeObjects.delete(new RawEntity[]{notificationToNotificationUser});
                        }
                        activeObjects.delete(new RawEntity[]{notificationUser});
                    }
                }
            } finally {
                // Runs even if a lookup or delete throws, so the package logger never stays at
                // INFO after this request.
                LogManager.getLogger("com.norsabex").setLevel(previousLevel);
            }
            // Re-runs the GET path, which repeats the web sudo and admin checks and queries the
            // null-key users again, so the page shows only records still left without a key.
            doGet(req, res);
            return;
        } else {
            context.put("message", "You are currently not logged in. Please log in " +
                    "order to confirm this announcement");
            render("/templates/security-breach.vm", context, res);
        }

    }

}
