/*
 * Supplies the Bamboo side of the LicenseCounter contract. Only a few methods do real work: the
 * avatar lookup through BambooUserManager and GravatarService, the XSRF token issue and check
 * through SAL's XsrfTokenAccessor, the skipped-path pattern and the plugin key. The rest return
 * fixed values such as -1, false, null or empty collections, so callers must handle those values.
 */
package com.norsabex.licensecounters;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.gravatar.GravatarService;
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

public class BambooLicenseCounter implements LicenseCounter {

    private final BambooUserManager userManager;

    private final GravatarService gravatarService;

    private final XsrfTokenAccessor xsrfTokenAccessor;

    /**
     * The constructor is package-private, so only classes in com.norsabex.licensecounters can
     * build this counter.
     */
    BambooLicenseCounter(BambooUserManager userManager, GravatarService gravatarService, XsrfTokenAccessor xsrfTokenAccessor) {
        this.userManager = userManager;
        this.gravatarService = gravatarService;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
    }


    @Override
    public int getNumberOfUsers() {
        // Returns -1 rather than a count, as getNumUsersInGroup also does.
        return -1;
    }

    @Override
    public String getApplicationType() {
        return "BAMBOO";
    }

    @Override
    public String getAvatarURL(String username) {
        BambooUser user = this.userManager.getBambooUser(username);
        // An unknown username gives an empty string rather than null.
        if (user == null) {
            return "";
        }
        // The user's email is passed to GravatarService together with the size argument 56.
        return gravatarService.getGravatarUrl(user.getEmail(), 56);
    }

    @Override
    public Map<String, String> getActiveUsers() {
        // Returns null, unlike getAllProjects, which returns a new empty map, so callers iterating
        // the result must check for null.
        return null;
    }

    @Override
    public Map<String, String> getAllProjects(String username) {
        return new HashMap<String, String>();
    }

    @Override
    public String getProjectKey(Object obj) {
        return null;
    }

    @Override
    public String getProductContainerName() {
        return null;
    }

    @Override
    public int getNumUsersInGroup(String groupName) {
        return -1;
    }

    @Override
    public List<String> getUserNamesInGroup(String groupName) {
        // Returns a new empty list, so no group ever has members here.
        return new ArrayList<String>();
    }

    @Override
    public boolean currentUserCanEdit(String key) {
        return false;
    }

    @Override
    public String getXsrfToken(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // Passing true asks the accessor to create a token when the request has none, and the
        // response is given so that a new token can be set on it.
        return xsrfTokenAccessor.getXsrfToken(httpServletRequest, httpServletResponse, true);
    }

    @Override
    public boolean validateXsrfToken(HttpServletRequest httpServletRequest, String token) {
        // Reads the existing token only, because false blocks creation, so no response is needed
        // and null is passed.
        String requestToken = xsrfTokenAccessor.getXsrfToken(httpServletRequest, null, false);
        // Validation fails when the request carries no token. equals also returns false for a null
        // token argument, so a missing value never validates.
        return requestToken != null && requestToken.equals(token);
    }

    /**
     * The cache accessors keep nothing, and getFromCache always returns null whatever setToCache
     * was given.
     */
    public String getFromCache(String key) {
        return null;
    }

    public void setToCache(String key, String value) {
    }

    @Override
    public HttpServletRequest getRequestObject() {
        return null;
    }

    @Override
    public HttpServletResponse getResponseObject() {
        return null;
    }


    @Override
    public Map<String, String> getVarData() {
        return new HashMap<String, String>();
    }

    @Override
    public String getSkippedPaths() {
        // Returns one regular expression made of alternatives joined by |, each a path fragment
        // such as /ajax or /api/rest.
        return "^(/s/)|/error|/bootstrap|/ajax|/chain/admin/ajax|/build/ajax|/build/label/ajax|/charts|/js|/rss|/api/rest|/func|/textdownloads|/agentServer|/agent/admin/ajax|/plugins/servlet/upm|/plugins/servlet/norsabex/admin/notifications";
    }

    @Override
    public boolean areFlagsSupported() {
        return false;
    }

    @Override
    public String getPluginKey() {
        // This key starts with com.norsabex.atl-announcer-, which is the prefix that
        // NorsabexSchedulerStartup checks on PluginEnabledEvent.
        return "com.norsabex.atl-announcer-bamboo";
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
    public boolean isProjInCategory(String[] categories, String projectKey) {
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
        // Returns null rather than an empty list, as getAllCategories and getAllGroups also do.
        return null;
    }

    @Override
    public List<String> getAllCategories() {
        return null;
    }

    @Override
    public boolean isGroupExists(String groupName) {
        return false;
    }

    @Override
    public boolean isNewUser(UserProfile userProfile) {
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
    public boolean isUserInProjectRole(UserProfile userProfile, String targetedProjectRoles, String projectKey) {
        return false;
    }

    @Override
    public String getCurrentUserKey() {
        return null;
    }

    /**
     * The method has no body, so no email is sent here, and scheduleAnnouncerReportJob likewise
     * schedules nothing.
     */
    @Override
    public void sendEmail(Notification theNotification, String toUserKey, String exportedFilePath) {
    }

    @Override
    public void scheduleAnnouncerReportJob(int id) {
    }

    @Override
    public boolean displayNotification(NotificationCacheEntry notification, String projectKey) {
        return false;
    }

    @Override
    public java.util.List<String> getAllGroups(String user){return null;}


    @Override
    public boolean isUserExists(String username) {
        return false;
    }
}
