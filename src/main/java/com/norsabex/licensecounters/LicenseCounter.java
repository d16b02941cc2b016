package com.norsabex.licensecounters;

import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.ao.Notification;
import com.norsabex.cache.NotificationCacheEntry;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will handle retrieving the user and project information
 * from the host product's services.
 */
public interface LicenseCounter
{
    /**
     * Get the number of active users for the license
     *
     * @return The number of active users
     */
    public int getNumberOfUsers();

    /**
     * Identifies the host product; the Stash implementation returns the constant "STASH".
     */
    public String getApplicationType();

    public String getAvatarURL(String username);

    /**
     * Returns licensed users, each once, mapped to their user name. The key is the product's own
     * key for the user: the user key on Jira, the id on Bitbucket, the same name on Stash.
     */
    public Map<String, String> getActiveUsers();

    public Map<String, String> getAllProjects(String username);

    public String getProductContainerName();

    /**
     * Takes a plain Object. The Stash implementation casts it to HttpServletRequest and returns
     * null unless the URI names an existing project.
     */
    public String getProjectKey(Object requestObject);

    public String getProjectString(String targetedProjectString);

    public int getNumUsersInGroup(String targetGroup);

    public List<String> getUserNamesInGroup(String targetGroup);

    public boolean currentUserCanEdit(String projectKey);

    public HttpServletRequest getRequestObject();
    
    public HttpServletResponse getResponseObject();

    /**
     * Supplies the XSRF token for the request, and may use the response to store a newly created
     * one.
     */
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response);

    /**
     * Checks a submitted token against the request's own token. A null or empty token never
     * validates.
     */
    public boolean validateXsrfToken(HttpServletRequest request, String token);

    public Map<String, String> getVarData();

    /**
     * Returns request paths joined by '|', for example "/scm/|/rest/keys".
     */
    public String getSkippedPaths();

    /**
     * Decided from the host version string.
     */
    public boolean areFlagsSupported();

    public String getPluginKey();

    public JSONObject getGroupsStartingWith(String startString, String excludeGroup) throws JSONException;

    public String parseDate(Date theDate);

    public JSONObject getProjectsStartingWith(String startString, String excludeProject) throws JSONException;

    public boolean isProjInCategory(String[] projCategories, String projKey);

    public JSONObject getCategoriesStartingWith(String startString, String excludedCategory) throws JSONException;

    public JSONObject getProjectRolesStartingWith(String startString, String excludedProjectRole) throws JSONException;

    public List<String> getAllProjectRoles();

    public List<String> getAllCategories();

    public boolean isGroupExists(String groupName);

    public boolean isNewUser(UserProfile remoteUser);

    public boolean projectDoesNotExist(String key);

    public boolean doesUserHasBrowsePermissionOnProject(String key);

    public boolean isUserInProjectRole(UserProfile currentUser, String targetedProjectRoles, String projKey);

    public void sendEmail(Notification theNotification,String toUserKey,String exportedFilePath);

    public void scheduleAnnouncerReportJob(int notificationId);

    public String getCurrentUserKey();

    public boolean displayNotification(NotificationCacheEntry notice,String projKey);

    public List<String> getAllGroups(String username);

    public boolean isUserExists(String targetedUser);
}
