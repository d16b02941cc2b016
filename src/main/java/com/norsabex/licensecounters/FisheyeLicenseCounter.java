/*
 * Implements the same counter contract for Fisheye but supports almost none of it. Nearly every
 * method returns a fixed value, an empty collection, null or false. sendEmail and
 * scheduleAnnouncerReportJob do nothing. The only working feature is XSRF token handling, done
 * through the injected XsrfTokenAccessor. Callers that treat both counters alike must handle null
 * results here, including from getActiveUsers, where the Confluence counter returns an empty map
 * instead.
 */
package com.norsabex.licensecounters;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.norsabex.ao.Notification;
import com.norsabex.cache.NotificationCacheEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fisheye counter whose sentinel values differ from the Confluence one, for example -1 instead of
 * -2 for group size.
 */
public class FisheyeLicenseCounter implements LicenseCounter {

    /**
     * The only dependency; it is used solely by the two XSRF methods.
     */
    private final XsrfTokenAccessor xsrfTokenAccessor;

    public FisheyeLicenseCounter(XsrfTokenAccessor xsrfTokenAccessor) {
        this.xsrfTokenAccessor = xsrfTokenAccessor;
    }

    /**
     * Returns -1 regardless of installation, so the user count is never reported.
     */
    public int getNumberOfUsers() {
        return -1;
    }

    public String getApplicationType() {
        return "FISHEYE";
    }

    public String getAvatarURL(String username) {
        return "";
    }

    /**
     * Returns null rather than an empty map.
     */
    public Map<String, String> getActiveUsers() {
        return null;
    }

    public Map<String, String> getAllProjects(String username) {
        return new HashMap<String, String>();
    }

    public String getProjectKey(Object obj) {
        return null;
    }

    public String getProductContainerName() {
        return null;
    }

    /**
     * Returns -1 for every group, so an existing group cannot be told apart from a missing one.
     */
    public int getNumUsersInGroup(String groupName) {
        return -1;
    }

    public List<String> getUserNamesInGroup(String groupName) {
        return new ArrayList<String>();
    }

    public boolean currentUserCanEdit(String key) {
        return false;
    }

    /**
     * Passing true asks the accessor to create and set a token on the response when none exists
     * yet.
     */
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response) {
        return xsrfTokenAccessor.getXsrfToken(request, response, true);
    }

    /**
     * Reads the request's existing token without creating one, so the response may be null.
     * Validation fails when no token is present, and otherwise requires an exact, case-sensitive
     * match.
     */
    public boolean validateXsrfToken(HttpServletRequest request, String token) {
        String requestToken = xsrfTokenAccessor.getXsrfToken(request, null, false);
        return requestToken != null && requestToken.equals(token);
    }

    /**
     * Always a miss; together with the no-op setToCache below, nothing is ever cached.
     */
    public String getFromCache(String key) {
        return null;
    }

    public void setToCache(String key, String value) {
    }

    public HttpServletRequest getRequestObject() {
        return null;
    }

    public HttpServletResponse getResponseObject() {
        return null;
    }

    public Map<String, String> getVarData() {
        return new HashMap<String, String>();
    }

    /**
     * Path prefixes joined by "|" in a single string.
     */
    public String getSkippedPaths() {
        return "/avatar|/setup/|/static/|/plugins/servlet/applinks/|/plugins/servlet/streams|/rpc/|/rest/|/secure/useravatar|/secure/projectavatar|/plugins/servlet/upm|/plugins/servlet/norsabex/admin/notifications";
    }

    /**
     * Reports that flag-style display is not supported, unlike the Confluence counter.
     */
    public boolean areFlagsSupported() {
        return false;
    }

    public String getPluginKey() {
        return "com.norsabex.atl-announcer-fisheye";
    }


    @Override
    public String getProjectString(String targetProject) {
        return null;
    }


    @Override
    public JSONObject getGroupsStartingWith(String startString, String excludeGroup) throws JSONException {
        return null;
    }

    @Override
    public String parseDate(Date date) {
        return null;
    }
    @Override
    public JSONObject getProjectsStartingWith(String startString, String excludeProject) throws JSONException {
        return null;
    }

    @Override
    public boolean isProjInCategory(String[] categories, String projectKey){
        return false;
    }

    @Override
    public JSONObject getCategoriesStartingWith(String startString, String excludedCategory) throws JSONException {
        return null;
    }

    @Override
    public JSONObject getProjectRolesStartingWith(String startString, String excludedProjectRole) throws JSONException {
        return null;
    }

    @Override
    public List<String> getAllProjectRoles() {
        return null;
    }

    @Override
    public List<String> getAllCategories() {
        return null;
    }

    @Override
    public boolean isGroupExists(String groupName){
        return false;
    }
    @Override
    public boolean isNewUser(UserProfile remoteUser) {
        return false;
    }

    @Override
    public boolean projectDoesNotExist(String key) {
        return false;
    }

    @Override
    public boolean doesUserHasBrowsePermissionOnProject(String key) {
        return false;
    }

    @Override
    public boolean isUserInProjectRole(UserProfile user, String targetedProjectRoles, String projectKey) {
        return false;
    }

    /**
     * Returns null, so callers cannot identify the current user through this counter.
     */
    @Override
    public String getCurrentUserKey() {
        return null;
    }

    @Override
    public void sendEmail(Notification theNotification, String toUserKey, String exportedFilePath) {

    }

    /**
     * Does nothing, so no report parameters are stored and no job runs.
     */
    @Override
    public void scheduleAnnouncerReportJob(int id) {

    }

    @Override
    public boolean displayNotification(NotificationCacheEntry notification, String projectKey) {
        return false;
    }

    /**
     * Returns null, not an empty list.
     */
    @Override
    public List<String> getAllGroups(String user) {
        return null;
    }

    @Override
    public boolean isUserExists(String username) {
        return false;
    }
}
