/*
 * Implements the plugin's product-neutral counter contract for Confluence. It treats spaces as
 * "projects", team labels as "categories" and Confluence groups as groups. Most services come from
 * the constructor, but several are looked up by name from ContainerManager when the object is
 * built. The methods are independent lookups with no shared state except two global plugin
 * settings. The flag "norsabex.announcer.projects" gates space-level editing. The
 * "norsabex-announcer.reportParams" map is written by scheduleAnnouncerReportJob before the report
 * job is started, so the job can read which notification to report on. Several methods return
 * fixed values, empty results, null or false.
 */
package com.norsabex.licensecounters;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.datetime.FriendlyDateFormatter;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.LicenseCalculator;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.google.common.collect.Lists;
import com.norsabex.ao.Notification;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.services.GlobalConfigurationService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confluence counter; callers may receive null from the role and project-search methods, so they
 * must check results rather than assume a value.
 */
public class ConfluenceLicenseCounter implements LicenseCounter {


    /**
     * Resolved by bean name during field initialisation, so the container must already hold this
     * component when the class is instantiated.
     */
    private final LicenseCalculator licenseCalculator = (LicenseCalculator) ContainerManager.getComponent("readOnlyLicenseCalculator");

    private final UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
    private final UserManager salUserManager;
    /**
     * The atlassian-user manager, distinct from the SAL manager above; it is taken from the
     * container in the constructor rather than injected.
     */
    private final com.atlassian.user.UserManager userManager;
    private final PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
    private final SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationProperties applicationProperties;
    private final HttpContext httpContext;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final GlobalConfigurationService configService;
    private final LabelManager labelManager;
    private final ScheduledJobManager scheduledJobManager;
    private final I18nResolver i18nResolver;
    private final MultiQueueTaskManager taskManager;
    private final LoginManager loginManager;

    private static Logger logger = LoggerFactory.getLogger(ConfluenceLicenseCounter.class);

    /**
     * The injected services are only stored here. The userManager and scheduledJobManager fields
     * are resolved from the container, so construction fails if those beans are not available.
     */
    public ConfluenceLicenseCounter(UserManager salUserManager, PluginSettingsFactory pluginSettingsFactory, HttpContext httpContext, ApplicationProperties applicationProperties,
                                    FormatSettingsManager formatSettingsManager, LocaleManager localeManager, GlobalConfigurationService configService, LabelManager labelManager, I18nResolver i18nResolver, MultiQueueTaskManager taskManager, LoginManager loginManager) {
        this.salUserManager = salUserManager;
        this.userManager = (com.atlassian.user.UserManager) ContainerManager.getComponent("userManager");
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.httpContext = httpContext;
        this.applicationProperties = applicationProperties;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.configService = configService;
        this.labelManager = labelManager;
        this.scheduledJobManager = (ScheduledJobManager) ContainerManager.getComponent("scheduledJobManager");
        this.i18nResolver = i18nResolver;
        this.taskManager = taskManager;
        this.loginManager=loginManager;
    }

    /**
     * Delegates to the read-only license calculator, so counting never changes license state.
     */
    public int getNumberOfUsers() {
        return licenseCalculator.getNumberOfLicensedUsers();
    }

    public String getApplicationType() {
        return "CONFLUENCE";
    }

    public String getAvatarURL(String username) {
        return "";
    }

    public Map<String, String> getActiveUsers() {
        return Collections.emptyMap();
    }

    /**
     * Builds a map from space key to space name, for example {"DOC" -> "Docs"}, over global spaces
     * only, queried for the given user. If the user lookup throws, an empty map is returned
     * instead of propagating the error.
     */
    public Map<String, String> getAllProjects(String username) {
        User user;
        try {
            user = userManager.getUser(username);
        }
        catch (Exception e) {
            return new HashMap();
        }

        Map<String, String> retMap = new HashMap<String, String>();
        // Looks the space manager up again by the same bean name used for the spaceManager field.
        List<Space> spaces = ((SpaceManager) ContainerManager.getComponent("spaceManager")).getAllSpaces(SpacesQuery.newQuery().forUser(user).withSpaceType(SpaceType.GLOBAL).build());
        for (Space space : spaces) {
            retMap.put(space.getKey(), space.getName());
        }
        return retMap;
    }

    /**
     * The argument must be a ConfluenceActionSupport or the cast throws ClassCastException. The
     * result is null when the action's web context carries no space.
     */
    public String getProjectKey(Object action) {
        ConfluenceActionSupport cas = (ConfluenceActionSupport) action;
        final Space space = cas.getWebInterfaceContext().getSpace();
        if (space == null) {
            return null;
        }
        return space.getKey();
    }

    public String getProductContainerName() {
        return "space";
    }

    /**
     * Returns -2 when the group does not exist, so callers can tell a missing group from an
     * existing empty group, which yields 0.
     */
    public int getNumUsersInGroup(String groupName) {
        Group group = userAccessor.getGroup(groupName);
        if (group != null) {
            return userAccessor.getMemberNamesAsList(group).size();
        }
        return -2;
    }

    public List<String> getUserNamesInGroup(String groupName) {
        Group group = userAccessor.getGroup(groupName);
        if (group != null) {
            return userAccessor.getMemberNamesAsList(group);
        }
        return Collections.emptyList();
    }

    /**
     * Passes only when every check passes, in order. The global flag must be set to something
     * other than "false"; an unset flag counts as "false". The space must exist and a user must be
     * logged in and resolvable. Finally the user needs ADMINISTER permission on that space. Any
     * failed step returns false.
     */
    public boolean currentUserCanEdit(String key) {
        String enabledProjectConfig = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
        if (enabledProjectConfig == null) {
            enabledProjectConfig = "false";
        }
        if (enabledProjectConfig.equals("false")) {
            return false;
        }
        Space space = spaceManager.getSpace(key);
        if (space == null) {
            return false;
        }
        // Despite the variable name, this is the remote username, and it is passed as a username
        // to getUser.
        String userKey = salUserManager.getRemoteUsername();
        if (userKey == null) {
            return false;
        }
        User user = null;
        try {
            user = userManager.getUser(userKey);
        }
        catch (EntityException e) {
            return false;
        }
        return permissionManager.hasPermission(user, Permission.ADMINISTER, space);
    }

    /**
     * A fresh generator is created per call and the token is derived from the request alone; the
     * response argument is not used.
     */
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response) {
        return new SimpleXsrfTokenGenerator().generateToken(request);
    }

    public boolean validateXsrfToken(HttpServletRequest request, String token) {
        return new SimpleXsrfTokenGenerator().validateToken(request, token);
    }

    public HttpServletRequest getRequestObject() {
        return httpContext.getRequest();
    }

    public HttpServletResponse getResponseObject() {
        return httpContext.getResponse();
    }

    /**
     * Starts with anonymous defaults and overwrites all three keys only when a remote user is
     * present. For an anonymous visitor the result is EMAIL "", FULL_NAME "Anonymous", USER_NAME
     * "anonymous".
     */
    public Map<String, String> getVarData() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("EMAIL", "");
        data.put("FULL_NAME", "Anonymous");
        data.put("USER_NAME", "anonymous");
        UserProfile currentUser = salUserManager.getRemoteUser();
        if (currentUser != null) {
            data.put("EMAIL", currentUser.getEmail());
            data.put("FULL_NAME", currentUser.getFullName());
            data.put("USER_NAME", currentUser.getUsername());
        }
        return data;
    }

    /**
     * Path prefixes joined by "|" in a single string.
     */
    public String getSkippedPaths() {
        return "/plugins/servlet/oauth|/authenticate.action|/login.action|/plugins/servlet/applinks/|/plugins/servlet/streams|/rpc/|/rest/|/plugins/servlet/upm|/plugins/servlet/norsabex/admin/notifications|/styles/";
    }

    public boolean areFlagsSupported() {
        return true;
    }

    public String getPluginKey() {
        return "com.norsabex.atl-announcer-confluence";
    }

    @Override
    public JSONObject getGroupsStartingWith(final String startString, final String excludeGroup) throws JSONException {
        return findGroupsAsBean(startString, excludeGroup);
    }


    /**
     * Fetches at most 20 group names starting with the prefix, from offset 0, then filters out the
     * excluded name. Returns {"groups": [...], "total": n}.
     */
    public JSONObject findGroupsAsBean(final String startString, final String excludeGroups) throws JSONException {
        final List<String> groupNames = Lists.newArrayList();
        final JSONObject groupsContainer = new JSONObject();

        final List<String> groups = Lists.newArrayList(salUserManager.findGroupNamesByPrefix(startString, 0, 20));
        final int total = limitGroupResults(groups, excludeGroups, groupNames, startString);
        groupsContainer.put("groups", groupNames);
        groupsContainer.put("total", total);
        return groupsContainer;
    }

    /**
     * Copies groups, skipping any equal to excludeGroups ignoring case, and stops after 20 are
     * copied. total is the input size minus the excluded names seen before stopping. For example,
     * [dev, Admins, qa] with exclude "admins" gives [dev, qa] and total 2. excludeGroups must not
     * be null or equalsIgnoreCase throws.
     */
    private int limitGroupResults(final List<String> groups, final String excludeGroups,
                                  final List<String> groupNames, final String startString) {
        final int limit = 20;
        int i = 0;
        int total = groups.size();
        for (final String group : groups) {
            if (i >= limit) {
                break;
            }
            if (!excludeGroups.equalsIgnoreCase(group)) {
                groupNames.add(group);
                i++;
            } else {
                total--;
            }
        }
        return total;
    }

    /**
     * Expects keys separated by "::", with any remaining single colons stripped. For example
     * ":DOC::TEAM:" splits into ":DOC" and "TEAM:", which become "DOC" and "TEAM", producing "Docs
     * (DOC),Team (TEAM)". Keys with no matching space are silently dropped.
     */
    @Override
    public String getProjectString(String spaceKeys) {
        logger.debug("spaceKeys:" + spaceKeys);
        List<String> projectStrings = Lists.newArrayList();
        if (StringUtils.isEmpty(spaceKeys)) {
            spaceKeys = "";
        }
        // Arrays.asList gives a fixed-size list that still allows set, which is all the iterator
        // below uses.
        List<String> keys = Arrays.asList(spaceKeys.split("::"));
        ListIterator<String> iterator = keys.listIterator();
        while (iterator.hasNext()) {
            // Removes every ":" inside each piece, not only leading or trailing ones.
            iterator.set(iterator.next().replace(":", ""));
        }

        for (String key : keys) {
            if(key=="")
                continue;
            Space space = spaceManager.getSpace(key);
            if(space == null){
                continue;
            }
            projectStrings.add(space.getName() + " (" + key + ")");
        }
        return String.join(",", projectStrings);
    }

    @Override
    public String parseDate(Date date) {
        // The date and its time, without changing the site's date format setting.
        DateFormatter dateFormatter = d -> new SimpleDateFormat("MMM dd, yyyy HH:mm").format(d);
        // The formatter is anchored to the current time, so the chosen message depends on how far
        // the date is from now. The lambda above supplies its absolute date text.
        FriendlyDateFormatter friendlyDateFormatter = new FriendlyDateFormatter(new Date(), dateFormatter);

        // The formatter yields an i18n key plus arguments, which Confluence's i18n bean turns into
        // the final text.
        return GeneralUtil.getI18n().getText(friendlyDateFormatter.getFormatMessage(date).getKey(), friendlyDateFormatter.getFormatMessage(date).getArguments());
    }

    @Override
    public JSONObject getProjectsStartingWith(String startString, String excludeProject) throws JSONException {
        return null;
    }

    /**
     * True when at least one named category is a team label attached to the given space key. An
     * empty categories array returns false.
     */
    @Override
    public boolean isProjInCategory(String[] categories, String projectKey) {
        List<Label> labels = Lists.newArrayList();
        for (String category : categories) {
            List<Label> tempLabels = labelManager.getLabelsByDetail(category, Namespace.TEAM.toString(), projectKey, "");
            if (!tempLabels.isEmpty()) {
                labels.addAll(tempLabels);
            }
        }
        return !labels.isEmpty();
    }

    @Override
    public JSONObject getCategoriesStartingWith(String startString, String excludedProjectCategory) throws JSONException {
        return findCategoriesAsBean(startString, excludedProjectCategory);
    }

    /**
     * Unlike group search, this loads every team label and filters by prefix in memory.
     */
    private JSONObject findCategoriesAsBean(String startString, String excludedProjectCategory) throws JSONException {
        final List<String> projectCategoryNames = Lists.newArrayList();
        final JSONObject projectCategoriesContainer = new JSONObject();
        final List<Label> categories = labelManager.getTeamLabels();
        final int total = limitProjectCategoryResults(categories, excludedProjectCategory, projectCategoryNames, startString);
        projectCategoriesContainer.put("categories", projectCategoryNames);
        projectCategoriesContainer.put("total", total);
        return projectCategoriesContainer;
    }

    /**
     * Adds label names that start with startString, ignoring case, and stops after 20 matches.
     * total starts at the number of all team labels and drops only for the excluded name. Labels
     * that fail the prefix still count, and labels after the stop are never examined. For example,
     * [alpha, beta, apple] with start "a" and exclude "beta" gives [alpha, apple] and total 2;
     * with exclude "zeta" the total is 3. excludedProjectCategory and startString must not be
     * null.
     */
    private int limitProjectCategoryResults(final List<Label> categories, final String excludedProjectCategory,
                                            final List<String> projectCategoryNames, final String startString) {
        final int limit = 20;
        int i = 0;
        int total = categories.size();
        for (final Label label : categories) {
            if (i >= limit) {
                break;
            }
            if (!excludedProjectCategory.equalsIgnoreCase(label.getName())) {
                if (label.getName().toLowerCase().startsWith(startString.toLowerCase())) {
                    projectCategoryNames.add(label.getName());
                    i++;
                }
            } else {
                total--;
            }
        }
        return total;
    }

    @Override
    public JSONObject getProjectRolesStartingWith(String startString, String excludedProjectRole) throws JSONException {
        return null;
    }

    @Override
    public List<String> getAllProjectRoles() {
        return null;
    }

    /**
     * Names of all team labels, with no prefix filter or limit.
     */
    @Override
    public List<String> getAllCategories() {
        final List<Label> categories = labelManager.getTeamLabels();
        return categories.stream().map(label -> label.getName()).collect(Collectors.toList());
    }

    @Override
    public boolean isGroupExists(String groupName) {
        if(userAccessor.getGroup(groupName)!=null){
            return true;
        }
        return false;
    }

    /**
     * A user counts as new only when login info exists and records no previous successful login. A
     * null user or missing login info gives false.
     */
    @Override
    public boolean isNewUser(UserProfile user) {
        if (user == null) {
            return false;
        }
        LoginInfo loginInfo = loginManager.getLoginInfo(user.getUsername());
        if (loginInfo != null && loginInfo.getPreviousSuccessfulLoginDate() == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean projectDoesNotExist(String key) {
        // This debug line performs its own space lookup, so each call queries the space manager
        // twice.
        logger.debug("Check if Confluence license counter for space key:"+key+":spaceManager.getSpace(key):"+spaceManager.getSpace(key));
        return spaceManager.getSpace(key) == null;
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
     * Requires an authenticated user on the current thread; the key is read from that thread-local
     * user.
     */
    @Override
    public String getCurrentUserKey() {
        return AuthenticatedUserThreadLocal.get().getKey().getStringValue();
    }

    /**
     * Builds a localized subject and a three-paragraph HTML body, then queues the mail on the
     * "mail" queue instead of sending it here. toUserKey must resolve to an existing user, because
     * the profile is dereferenced for its name and email.
     */
    @Override
    public void sendEmail(Notification theNotification, String toUserKey, String exportedFilePath) {
        String subject = i18nResolver.getText("norsabex.announcer.admin.report.mail.subject", getApplicationType(), theNotification.getTitle());
        UserProfile user = salUserManager.getUserProfile(new UserKey(toUserKey));

        String body = "<p>" + i18nResolver.getText("norsabex.announcer.admin.report.mail.body.greeting", user.getFullName()) + "</p>\n" +
                "<p>" + i18nResolver.getText("norsabex.announcer.admin.report.mail.body", theNotification.getTitle(), exportedFilePath) + " </p>\n" +
                "<p>" +
                i18nResolver.getText("norsabex.announcer.admin.report.mail.body.greeting1") + "</p>";
        ConfluenceMailQueueItem mailQueueItem = new ConfluenceMailQueueItem(user.getEmail(), null, subject, body, "text/html");
        // The intersection cast makes the lambda Serializable as well as a Task, for the task
        // manager's queue.
        taskManager.addTask("mail", (Task & Serializable) () -> mailQueueItem.send());
    }

    /**
     * Merges into any stored parameter map rather than replacing it. It overwrites
     * announcerNotifId with the notification id and announcerNotifEmail with the current user's
     * key, saves the map, and only then runs the job. The parameters are therefore in place before
     * the job starts.
     */
    @Override
    public void scheduleAnnouncerReportJob(int notificationId) {
        Map<String, Object> reportParams = new HashMap<>();
        if (pluginSettingsFactory.createGlobalSettings().get("norsabex-announcer.reportParams") != null) {
            reportParams = (Map<String, Object>) pluginSettingsFactory.createGlobalSettings().get("norsabex-announcer.reportParams");
        }
        reportParams.put("announcerNotifId", notificationId);
        reportParams.put("announcerNotifEmail", getCurrentUserKey());
        pluginSettingsFactory.createGlobalSettings().put("norsabex-announcer.reportParams", reportParams);

        try {
            logger.debug("Executing :: scheduledJobManager.runNow(jobid)");
            JobId jobid=JobId.of("announcer-report-confluence-job");
            scheduledJobManager.runNow(jobid);
        } catch (NoSuchMethodError | RuntimeException e) {
                logger.debug("Announcer-report-job : Error while scheduling the job", e);
                logger.debug("Executing :: scheduledJobManager.runNow(scheduledJobKey)");
                scheduledJobManager.runNow(JobId.of("announcer-report-confluence-job"));
        }
    }

    @Override
    public boolean displayNotification(NotificationCacheEntry notification, String projectKey) {
        return false;
    }

    @Override
    public List<String> getAllGroups(String user) {
        // Lists every group by using an empty prefix and a cap of 100000 names; the user argument
        // is not used.
        Iterable<String> groups= salUserManager.findGroupNamesByPrefix("",0,100000);
        List<String> allGroups=new ArrayList<String>();
        for(String group: groups) {
            allGroups.add(group);
        }
        return allGroups;
    }

    /**
     * Looks the profile up by username, not by user key.
     */
    @Override
    public boolean isUserExists(String username) {
        return salUserManager.getUserProfile(username)!=null;
    }

}
