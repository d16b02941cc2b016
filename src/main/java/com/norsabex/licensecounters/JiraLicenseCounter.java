/*
 * Answers questions about licensed users, groups, projects, categories and project roles through
 * Jira's services, and decides whether a cached announcement is shown to the current user. The
 * Jira managers come from ComponentAccessor when the object is built, and the SAL services, plugin
 * settings and announcer data service arrive through the constructor. The *StartingWith searches
 * share one shape: fetch candidates, let a private limit helper fill at most 20 names and return
 * an adjusted total, then wrap both in a JSONObject. sendEmail renders a report mail from a
 * template and places it on Jira's mail queue.
 */
package com.norsabex.licensecounters;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.builder.EmailBuilder;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.AnnouncerDataService;
import com.norsabex.ao.Notification;
import com.norsabex.cache.NotificationCacheEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraLicenseCounter implements LicenseCounter
{
    /**
     * These five managers are read from ComponentAccessor once, at construction, instead of being
     * passed to the constructor like most of the other services.
     */
    private final AvatarService avatarService = ComponentAccessor.getAvatarService();
    private final UserManager userManager = ComponentAccessor.getUserManager();
    private final GroupManager groupManager = ComponentAccessor.getGroupManager();
    private final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
    private final ProjectManager projectManager = ComponentAccessor.getProjectManager();
    /**
     * Written fully qualified because the Jira UserManager imported above shares its simple name;
     * this SAL one answers remote-user, profile and group-membership questions by UserKey or
     * username.
     */
    private final com.atlassian.sal.api.user.UserManager salUserManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationProperties applicationProperties;
    private final ApplicationRoleManager applicationRoleManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final GroupPickerSearchService groupService;
    private final ProjectRoleManager projectRoleManager;
    private final AnnouncerDataService announcerDataService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final I18nResolver i18nResolver;
    private final LoginService loginService;
    
    private static final Logger logger = LoggerFactory.getLogger(JiraLicenseCounter.class);
    
    public JiraLicenseCounter(final com.atlassian.sal.api.user.UserManager salUserManager, final PluginSettingsFactory pluginSettingsFactory, final ApplicationProperties applicationProperties, final ApplicationRoleManager applicationRoleManager, DateTimeFormatter dateTimeFormatter, GroupPickerSearchService groupService, ProjectRoleManager projectRoleManager, AnnouncerDataService announcerDataService, I18nResolver i18nResolver, LoginService loginService)
    {
        super();
        this.salUserManager = salUserManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationProperties = applicationProperties;
        this.applicationRoleManager = applicationRoleManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.groupService = groupService;
        this.projectRoleManager = projectRoleManager;
        this.announcerDataService = announcerDataService;
        // The authentication context is taken from ComponentAccessor rather than from a
        // constructor parameter.
        this.jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        this.i18nResolver = i18nResolver;
        this.loginService = loginService;
    }

    @Override
    public int getNumberOfUsers()
    {
        // Counts the entries of getActiveUsers, so a user found through several licensed groups is
        // counted once.
        return getActiveUsers().size();
    }

    @Override
    public String getApplicationType()
    {
        return "JIRA";
    }

    @Override
    public String getAvatarURL(String username)
    {
        ApplicationUser user = userManager.getUserByName(username);
        // The avatar URL is resolved for the logged-in user as viewer, who may differ from the
        // user whose avatar is requested.
        return avatarService.getAvatarAbsoluteURL(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
            user, Avatar.Size.MEDIUM).toString();
    }

    @Override
    public Map<String, String> getActiveUsers()
    {
        // Keyed by user key with the username as value; because map keys are unique, a user in two
        // licensed groups collapses into one entry.
        Map<String, String> users = new HashMap<String, String>();
        GroupManager groupManager = ComponentAccessor.getGroupManager();
        for (Group group : applicationRoleManager.getGroupsForLicensedRoles())
        {
            // Only the direct members of each group of the licensed application roles are read.
            for (ApplicationUser user : groupManager.getDirectUsersInGroup(group))
            {
                users.put(user.getKey(), user.getName());
            }
        }
        return users;
    }

    @Override
    public Map<String, String> getAllProjects(String username)
    {
        ApplicationUser user = userManager.getUserByName(username);
        Map<String, String> retMap = new HashMap<String, String>();
        for (Project project : ComponentAccessor.getProjectManager().getProjectObjects())
        {
            // A project is listed when the user may either browse or administer it; the map goes
            // from project key to project name.
            if (ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user) || ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user))
                retMap.put(project.getKey(), project.getName());
        }
        return retMap;
    }

    /**
     * Stub; always returns null.
     */
    @Override
    public String getProjectKey(Object obj)
    {
        return null;
    }

    @Override
    public String getProductContainerName()
    {
        return "project";
    }

    @Override
    public int getNumUsersInGroup(String groupName)
    {
        // The group is checked first; a name with no group gives -2 instead of 0, so callers can
        // tell an absent group from an empty one.
        Group group = groupManager.getGroup(groupName);
        if (group != null)
        {
            return groupManager.getUserNamesInGroup(groupName).size();
        }
        return -2;
    }

    @Override
    public List<String> getUserNamesInGroup(String groupName)
    {
        // The names are copied into a new ArrayList, so the caller gets a list it can change.
        List<String> list = new ArrayList<>();
        for (String username : groupManager.getUserNamesInGroup(groupName))
        {
            list.add(username);
        }
        return list;
    }

    /**
     * Determines whether a current user is a Project Administrator
     * for a given project
     * 
     * @param key A JIRA project key
     */
    @Override
    public boolean currentUserCanEdit(String key)
    {
        // This global plugin setting gates editing: a missing value is treated as "false", and
        // only the exact string "false" disables it, so any other stored value lets the checks
        // below run.
        String enabledProjectConfig = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
        if (enabledProjectConfig == null)
        {
            enabledProjectConfig = "false";
        }
        if (enabledProjectConfig.equals("false"))
            return false;

        Project project = projectManager.getProjectObjByKey(key);

        if (project == null)
            return false;

        // Anonymous callers get false; a logged-in SAL key is mapped back to a Jira user for the
        // ADMINISTER_PROJECTS test on the project.
        UserKey userKey = salUserManager.getRemoteUserKey();

        if (userKey == null){
            return false;
        }
        ApplicationUser applicationUser = userManager.getUserByKey(userKey.getStringValue());

        return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, applicationUser);
    }

    /**
     * Generates a XSRF token.
     */
    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response)
    {
        // The generator is looked up on each call; tokens it issues for a request are the ones
        // validateXsrfToken checks below.
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor
                .getComponentOfType(XsrfTokenGenerator.class);
        return xsrfTokenGenerator.generateToken(request);
    }

    @Override
    public boolean validateXsrfToken(HttpServletRequest request, String token)
    {
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor
                .getComponentOfType(XsrfTokenGenerator.class);
        return xsrfTokenGenerator.validateToken(request, token);
    }

    @Override
    public HttpServletResponse getResponseObject()
    {
        // Both accessors return objects bound to the request Jira is currently executing.
        return ExecutingHttpRequest.getResponse();
    }

    @Override
    public HttpServletRequest getRequestObject()
    {
        return ExecutingHttpRequest.get();
    }

    @Override
    public Map<String, String> getVarData()
    {
        Map<String, String> data = new HashMap<>();
        // Placeholders for anonymous visitors go in first and are overwritten only when a remote
        // user is logged in, so the map always holds EMAIL, FULL_NAME and USER_NAME.
        data.put("EMAIL", "");
        data.put("FULL_NAME", "Anonymous");
        data.put("USER_NAME", "anonymous");
        UserProfile currentUser = salUserManager.getRemoteUser();
        if (currentUser != null)
        {
            data.put("EMAIL", currentUser.getEmail());
            data.put("FULL_NAME", currentUser.getFullName());
            data.put("USER_NAME", currentUser.getUsername());
        }
        return data;
    }

    @Override
    public String getSkippedPaths()
    {
        // The path prefixes are joined into one string separated by "|", with no separator after
        // the last entry.
        return "/login.jsp|" +
               "/plugins/servlet/oauth|" +
               "/secure/admin/WebSudoAuthenticate|" +
               "/secure/admin/authenticate.jsp|" +
               "/logout|" +
               "/plugins/servlet/applinks/|" +
               "/plugins/servlet/streams|" +
               "/rpc/|" +
               "/rest/|" +
               "/secure/useravatar|" +
               "/secure/projectavatar|" +
               "/plugins/servlet/upm|" +
               "/plugins/servlet/norsabex/admin/notifications";
    }

    @Override
    public boolean areFlagsSupported()
    {
        // Decided by the version prefix: "6.4.1" gives true, any other 6.x such as "6.3.1" gives
        // false, and a version not starting with "6.", such as "7.13.0", gives true.
        String version = applicationProperties.getVersion();
        if (version.startsWith("6."))
        {
            if (version.startsWith("6.4"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public String getPluginKey()
    {
        return "com.norsabex.atl-announcer-jira";
    }

    @Override
    public JSONObject getGroupsStartingWith(String startString, String excludeGroup) throws JSONException
    {
        return findGroupsAsBean(startString, excludeGroup);
    }

    public JSONObject findGroupsAsBean(String startString, String excludeGroups) throws JSONException
    {
        List<String> groupNames = Lists.newArrayList();
        JSONObject groupsContainer = new JSONObject();

        // The group service performs the prefix search itself; the helper then caps and filters,
        // and the JSON carries the keys "groups" and "total".
        List<Group> groups = this.groupService.findGroups(startString);
        int total = limitGroupResults(groups, excludeGroups, groupNames, startString);
        
        groupsContainer.put("groups", groupNames);   
        groupsContainer.put("total", total);  

        return groupsContainer;
    }

    /**
     * Walks the groups until 20 names are taken; excludeGroups must not be null because
     * equalsIgnoreCase is called on it. total starts at the list size and drops by one for each
     * group matching excludeGroups, ignoring case, met before the loop stops. Example: 25 groups
     * with the excluded one third gives 20 names and total 24; if it were 24th, the loop has
     * already stopped and total stays 25.
     */
    private int limitGroupResults(List<Group> groups, String excludeGroups, List<String> groupNames, String startString)
    {
        int limit = 20;
        int i = 0;
        int total = groups.size();
        for (Group group : groups)
        {
            if (i < limit)
            {
                if (!excludeGroups.equalsIgnoreCase(group.getName()))
                {
                    groupNames.add(group.getName());
                    i++;
                }
                else
                {
                    total--;
                }
            }
            else
            {
                break;
            }
        }
        return total;
    }

    @Override
    public String getProjectString(String pKeys)
    {
        logger.debug("pKeys:" + pKeys);
        List<String> projectStrings = Lists.newArrayList();

        if (StringUtils.isEmpty(pKeys))
            pKeys = "";
        
        // Input holds keys wrapped in colons, such as ":ABC::DEF:"; splitting on "::" gives ":ABC"
        // and "DEF:", and the loop below strips the remaining colons to leave "ABC" and "DEF".
        List<String> keys = Arrays.asList(pKeys.split("::"));

        // Arrays.asList gives a fixed-size list backed by the split array, which still supports
        // ListIterator.set, so keys are rewritten in place.
        ListIterator<String> i = keys.listIterator();
        
        while(i.hasNext()){
            i.set(i.next().replace(":", ""));
        }

        for(String key: keys){
            if(key == ""){
                continue;
            }
            Project project = this.projectManager.getProjectObjByKey(key);
            
            if(project == null){
                continue;
            }

            // Keys with no project are skipped; for ABC and DEF the result reads like "Alpha
            // (ABC),Delta (DEF)", using each project's name.
            projectStrings.add(project.getName() + " (" + key + ")");
        }   
        return String.join(",", projectStrings);
    }

    @Override
    public String parseDate(Date date)
    {
        // Formats in the relative style using the logged-in user's own date-time settings.
        return dateTimeFormatter
              .forLoggedInUser()
              .withStyle(DateTimeStyle.RELATIVE)
              .format(date);
    }

    @Override
    public JSONObject getProjectsStartingWith(String startString, String excludeProject) throws JSONException
    {
        return findProjectsAsBean(startString, excludeProject);
    }

    public JSONObject findProjectsAsBean(String startString, String excludeProjects) throws JSONException
    {
        List<String> projectNames = Lists.newArrayList();
        JSONObject projectsContainer = new JSONObject();

        // getProjects concatenates the browse and administer sets, so a project the user may both
        // browse and administer appears twice; distinct() removes those duplicates before
        // limiting.
        List<Project> projects = getProjects().distinct().collect(Collectors.toList());

        int total = limitProjectResults(projects, excludeProjects, projectNames, startString);

        projectsContainer.put("results", projectNames);
        projectsContainer.put("total", total);  

        return projectsContainer;
    }                                


    /**
     * Both permission sets are computed for the user logged in at call time; the returned stream
     * is not deduplicated.
     */
    public Stream<Project> getProjects(){
        Collection<Project> browseProjects = this.permissionManager.getProjects(
            ProjectPermissions.BROWSE_PROJECTS,
            ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()
        );

        Collection<Project> administerProjects = this.permissionManager.getProjects(
            ProjectPermissions.ADMINISTER_PROJECTS,
            ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()
        );

        return Stream.concat(browseProjects.stream(), administerProjects.stream());
    }


    /**
     * Besides the exclusion, this helper keeps only names starting with startString, ignoring
     * case, and non-matching projects do not lower total. Example: 30 projects, three starting
     * with "al", none excluded, gives three entries such as "Alpha (ABC)" and total 30.
     * excludeProjects and startString must not be null.
     */
    private int limitProjectResults(List<Project> projects, String excludeProjects, List<String> projectNames, String startString)
    {
        int limit = 20;
        int i = 0;
        int total = projects.size();
        for (Project project : projects)
        {
            if (i < limit)
            {
                if (!excludeProjects.equalsIgnoreCase(project.getName()))
                {
                    if(project.getName().toLowerCase().startsWith(startString.toLowerCase())){
                        projectNames.add(project.getName() + " (" + project.getKey() + ")" );
                        i++;
                    }
                }
                else
                {
                    total--;
                }
            }
            else
            {
                break;
            }
        }
        return total;
    }

    @Override
    public boolean isProjInCategory(String[] categories, String projectKey)
    {
        // The project's category is compared by exact, case-sensitive name against the given
        // names; a project with no category is never in any.
        Project project = this.projectManager.getProjectByCurrentKey(projectKey);
        ProjectCategory category = this.projectManager.getProjectCategoryForProject(project);
        if(category == null){
            return false;
        }
        return Arrays.asList(categories).contains(category.getName());
    }

    @Override
    public JSONObject getCategoriesStartingWith(String startString, String excludedCategory) throws JSONException
    {
        return findCategoriesAsBean(startString, excludedCategory);
    }

    private JSONObject findCategoriesAsBean(String startString, String excludedCategory) throws JSONException
    {
        List<String> categoryNames = Lists.newArrayList();
        JSONObject categoriesContainer = new JSONObject();

        // All categories are fetched and the helper does the prefix filtering; the JSON keys are
        // "categories" and "total".
        Collection<ProjectCategory> categories = this.projectManager.getAllProjectCategories();
        int total = limitProjectCategoryResults(categories, excludedCategory, categoryNames, startString);
        

        categoriesContainer.put("categories", categoryNames);
        categoriesContainer.put("total", total); 

        return categoriesContainer;
    }

    /**
     * Same scheme as the project helper: case-insensitive prefix match, at most 20 names, and
     * total lowered only for the excluded category met before the limit.
     */
    private int limitProjectCategoryResults(Collection<ProjectCategory> categories, String excludedCategory, List<String> projectCategoryNames, String startString)
    {
        int limit = 20;
        int i = 0;
        int total = categories.size();
        for (ProjectCategory category : categories)
        {
            if (i < limit)
            {
                if (!excludedCategory.equalsIgnoreCase(category.getName()))
                {
                    if(category.getName().toLowerCase().startsWith(startString.toLowerCase())){
                        projectCategoryNames.add(category.getName());
                        i++;
                    }
                }
                else
                {
                    total--;
                }
            }
            else
            {
                break;
            }
        }
        return total;
    }

    @Override
    public JSONObject getProjectRolesStartingWith(String startString, String excludedProjectRole) throws JSONException
    {
        List<String> projectRoleNames = Lists.newArrayList();
        JSONObject projectRolesContainer = new JSONObject();

        // Roles are collected into a List for the helper; the JSON uses "results" and "total",
        // matching the project search rather than the group or category keys.
        List<ProjectRole> projectRoles = this.projectRoleManager.getProjectRoles().stream().collect(Collectors.toList());
        int total = limitProjectRoleResults(projectRoles, excludedProjectRole, projectRoleNames, startString);
        
        projectRolesContainer.put("results", projectRoleNames);   
        projectRolesContainer.put("total", total);  

        return projectRolesContainer;
    }

    /**
     * Mirrors the category helper: up to 20 role names starting with startString, ignoring case,
     * with total lowered only for the excluded role seen before the cap.
     */
    private int limitProjectRoleResults(List<ProjectRole> projectRoles, String excludedProjectRole, List<String> projectRoleNames, String startString)
    {
        int limit = 20;
        int i = 0;
        int total = projectRoles.size();
        for (ProjectRole role : projectRoles)
        {
            if (i < limit)
            {
                if (!excludedProjectRole.equalsIgnoreCase(role.getName()))
                {
                    if (role.getName().toLowerCase().startsWith(startString.toLowerCase())){
                        projectRoleNames.add(role.getName());
                        i++;
                    }
                }
                else
                {
                    total--;
                }
            }
            else
            {
                break;
            }
        }
        return total;
    };

    @Override
    public List<String> getAllProjectRoles()
    {
        // Every role name is returned, without the 20-entry cap or prefix filter of the search
        // methods.
        return this.projectRoleManager.getProjectRoles().stream().map(r -> r.getName()).collect(Collectors.toList());
    }

    @Override
    public List<String> getAllCategories()
    {
        // Every category name, again uncapped and unfiltered.
        return this.projectManager.getAllProjectCategories().stream().map(p -> p.getName()).collect(Collectors.toList());
    }

    @Override
    public boolean isGroupExists(String groupName){
        Group group = this.groupManager.getGroup(groupName);
        if(group != null){
            return true;
        }
        return false;
    }

    @Override
    public boolean isNewUser(UserProfile user)
    {
        // Anonymous users never count as new.
        if (user == null)
        {
            return false;
        }
        LoginInfo loginInfo = loginService.getLoginInfo(user.getUsername());
        // New means exactly one recorded login; missing login info or any other count gives false.
        if (loginInfo != null && loginInfo.getLoginCount() == 1)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean projectDoesNotExist(String key)
    {
        // The project is looked up twice, once for the log line and once for the result.
        logger.debug("Check if Jira project exist for project key:" + key + ":projectManager.getProjectByCurrentKey(key):" + this.projectManager.getProjectByCurrentKey(key));
        return (this.projectManager.getProjectByCurrentKey(key)) == null;
    }

    @Override
    public boolean doesUserHasBrowsePermissionOnProject(String key)
    {
        logger.debug("Project key:" + key);
        // Permission is checked for the logged-in Jira user, not for a passed-in user.
        return this.permissionManager.hasPermission(
            ProjectPermissions.BROWSE_PROJECTS,
            this.projectManager.getProjectByCurrentKey(key),
            ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()
        );
    }

    @Override
    public boolean isUserInProjectRole(UserProfile user, String targetedProjectRoles, String projectKey)
    {
        // An anonymous user holds no project role.
        if (user == null)
        {
            return false;
        }
        Project targetProject = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);

        // targetedProjectRoles is a comma-separated list of role names; the first role the user
        // holds in the target project returns true.
        for (String role : targetedProjectRoles.split(",")){
            if (this.projectRoleManager.isUserInProjectRole(this.userManager.getUserByName(user.getUsername()), this.projectRoleManager.getProjectRole(role), targetProject)){
                return true;
            }
        }

        return false;
    };

    @Override
    public String getCurrentUserKey(){
        return this.jiraAuthenticationContext.getLoggedInUser().getKey();
    }

    @Override
    public void sendEmail(Notification theNotification, String toUserKey, String exportedFilePath){
        // The recipient is found by user key; the NotificationRecipient built next lets
        // EmailBuilder render for that user.
        ApplicationUser user = this.userManager.getUserByKey(toUserKey);
         
        //First you create a new Notification Recipient.  This needs to be the user that is going to get the email.
        NotificationRecipient notificationRecipient = new NotificationRecipient(user);
        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        
        // With no default SMTP server nothing can be sent, so the notification's export status is
        // saved as false and the method returns before building the mail.
        if(mailServer == null){
            this.announcerDataService.saveNotificationExportStatus(theNotification, false);
            return;
        }

        SingleMailQueueItem item = null;
        // The server's default sender is used as the From address and also as the display name.
        Email email = new Email(mailServer.getDefaultFrom());
        email.setTo(user.getEmailAddress());
        email.setFrom(mailServer.getDefaultFrom());
        email.setFromName(mailServer.getDefaultFrom());
        // The subject is an i18n text filled with the application type, "JIRA", and the
        // notification title.
        String subjectTemplate = i18nResolver.getText("norsabex.announcer.admin.report.mail.subject", new Serializable[]{getApplicationType(), theNotification.getTitle()});
        Map<String, Object> context = new WeakHashMap<String, Object>();
        // These three keys are the parameters rendered into the email body template.
        context.put("firstname", user.getDisplayName());
        context.put("reportName", theNotification.getTitle());
        context.put("exportedFilePath", exportedFilePath);  
        //Send the email via a queue item.
        try
        {
            item = new EmailBuilder(email, notificationRecipient)
                .withBodyFromFile("templates/activity-report-email-body.vm")
                .withSubject(subjectTemplate)
                .addParameters(context)
                .renderNowAsQueueItem();
        }
        catch (MessagingException e)
        {
            // A rendering failure is logged and saved as a failed export, and no item is queued.
            e.printStackTrace();
            logger.error("Unable to send email: " + e.getMessage());
            this.announcerDataService.saveNotificationExportStatus(theNotification, false);
            return;
        }
        // Success only queues the rendered item; delivery happens later through Jira's mail queue,
        // and no export status is written on this path.
        ComponentAccessor.getMailQueue().addItem(item);
        logger.debug("Announcer - Mail sent");
    }

    @Override
    public void scheduleAnnouncerReportJob(int id){
    }

    @Override
    public boolean displayNotification(NotificationCacheEntry notification, String projectKey)
    {
        boolean isDisplayProject = true;
        boolean isDisplayCategory = true;
        boolean isDisplayGroup = true;
        boolean isFilterProject = false;
        boolean isFilterCategory = false;
        boolean isFilterGroup = false;
        // Flags start as "show" and "not filtered"; each filter that is set turns its isFilter
        // flag on and may clear its isDisplay flag, and the combination at the end decides.
        UserProfile user = this.salUserManager.getRemoteUser();

        // A user filter decides alone: the answer is whether the remote user is in the target
        // list, and no project, category or group filter is consulted.
        if (notification.getFilterUser())
        {
            boolean isUserTargeted = AnnouncerHelper.isUserInTargetList(user, notification.getTargetUser());
            if (isUserTargeted)
            {
                logger.debug("User: " + user.getUsername() + " is targeted for the announcement " + notification.getTitle());
                return true;
            }
            else
            {
                logger.debug("User: " + (user != null ? user.getUsername() : "anonymous") + " is not targeted for the announcement " + notification.getTitle());
                return false;
            }
        }
        else if (notification.isNewUser)
        {
            // The new-user filter applies only when no user filter is set; a user past the first
            // login is rejected, otherwise evaluation goes on.
            if (!isNewUser(this.salUserManager.getRemoteUser()))
            {
                return false;
            }
        }
        if (notification.getFilterProject())
        {
            isFilterProject = true;
            // A project filter with a null projectKey hides the notification outright.
            if (projectKey == null)
            {
                return false;
            }
            if (notification.getTargetProject() != null)
            {
                // Target projects are colon-wrapped keys like ":ABC::DEF:", so searching for
                // ":ABC:" matches the whole key and not "AB" inside "ABC".
                if (!notification.getTargetProject().contains(":" + projectKey + ":"))
                {
                    isDisplayProject = false;
                }
                else if (notification.getFilterProjectRole())
                {
                    // The project-role filter is only tested once the project matched; failing it
                    // clears isDisplayProject just like a wrong project.
                    if (!isUserInProjectRole(this.salUserManager.getRemoteUser(),notification.getTargetProjectRole(), projectKey))
                    {
                        isDisplayProject = false;
                    }
                }
            }
            else
            {
                isDisplayProject = false;
            }
        }
        if (notification.getFilterProjectCategory())
        {
            isFilterCategory = true;
            // As with projects, a category filter with a null projectKey hides the notification.
            if (projectKey == null)
            {
                logger.debug("Returning project key false");
                return false;
            }
            if (notification.getTargetProjectCategories() != null)
            {
                // Stored categories are comma-separated names; if none are stored,
                // isDisplayCategory stays true.
                String[] categories = notification.getTargetProjectCategories().split(",");
                if (!isProjInCategory(categories, projectKey))
                {
                    isDisplayCategory = false;
                }
            }
        }
        if (notification.getFilterGroups())
        {
            isFilterGroup = true;
            // The group filter asks SAL whether the remote user key belongs to any listed group.
            isDisplayGroup = isUserInGroups(this.salUserManager.getRemoteUserKey(), notification);
        }
        // When project and category filters are both set they are OR'd, and a group filter is
        // AND'd on top. Example: project fails, category matches, group matches, so it is shown;
        // with no filter set the method reaches true at the end.
        if (isFilterProject && isFilterCategory)
        {
            if (isFilterGroup)
            {
                return (isDisplayCategory || isDisplayProject) && isDisplayGroup;
            }
            else
            {
                return isDisplayCategory || isDisplayProject;
            }
        }
        else if (isFilterCategory)
        {
            if (isFilterGroup)
            {
                return isDisplayCategory && isDisplayGroup;
            }
            else
            {
                return isDisplayCategory;
            }
        }
        else if (isFilterProject){
            logger.debug("isFilterProject:" + isFilterProject);
            logger.debug("isDisplayGroup:" + isDisplayGroup);
            if (isFilterGroup)
            {
                logger.debug("isDisplayProject && isDisplayGroup:" + (isDisplayProject && isDisplayGroup));
                return isDisplayProject && isDisplayGroup;
            }
            else
            {
                logger.debug("isDisplayProject:" + isDisplayProject);
                return isDisplayProject;
            }
        }
        else if (isFilterGroup)
        {
            return isDisplayGroup;
        }
        return true;
    }

    private boolean isUserInGroups(UserKey userkey, NotificationCacheEntry notification)
    {
        // getGroupTarget holds comma-separated group names; the loop stops at the first group the
        // user belongs to, so membership in any one is enough.
        String[] groups = notification.getGroupTarget().split(",");
        boolean found = false;
        for (String group : groups)
        {
            if (this.salUserManager.isUserInGroup(userkey, group))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public List<String> getAllGroups(String user)
    {

        // An empty prefix matches every group name; up to 100000 names are requested from index 0
        // and copied into a list.
        Iterable<String> groups = this.salUserManager.findGroupNamesByPrefix("", 0, 100000);

        List<String> allGroups = new ArrayList<String>();

        for (String group : groups)
        {
            allGroups.add(group);
        }

        return allGroups;
    }

    @Override
    public boolean isUserExists(String username)
    {
        // A username counts as existing when SAL finds a profile for it.
        return this.salUserManager.getUserProfile(username) != null;
    }

}
