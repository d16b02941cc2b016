/*
 * Drives the admin form for creating or editing one announcement, and saves what that form
 * submits. A GET checks the web-sudo rules and the caller's rights. It starts from defaults, or
 * from the stored Notification when id is not "-1", replaces nulls, and renders a template whose
 * context also carries lookup lists from LicenseCounter. A POST first parses every form field into
 * locals and then decides whether the caller may save: an administrator, or a user who can edit
 * the targeted project, in both cases with a valid XSRF token. It then copies the fields onto a
 * new or loaded Notification, works out its temporary active state, schedules, reschedules or
 * unschedules the recurring job, saves it and may refresh the token service. A refused request on
 * either path renders the security-breach template instead.
 */
package com.norsabex.servlets;

import com.atlassian.plugins.rest.common.security.LicensedOnly;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsabex.AnnouncerHelper;
import com.norsabex.DisplayTypeHolder;
import com.norsabex.RecurrenceType;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.format.FormatService;
import com.norsabex.job.RecurringAnnouncementScheduler;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.TokenChangeService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every collaborator arrives through the constructor and sits in a final field, so concurrent
 * requests share only these services and keep all request data in locals.
 */
@LicensedOnly
public class NotificationAdminCreateServlet extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger(NotificationAdminCreateServlet.class);
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final NotificationService notificationService;
    /**
     * Read only by getCheckLicense to build the licence message shown on the form.
     */
    private final PluginLicenseManager licenseStorageManager;
    private final TokenChangeService tokenChangeService;
    /**
     * Central helper for this servlet: it reports the application type, checks project edit
     * rights, issues and validates XSRF tokens and supplies the group, project, role, category and
     * user lists.
     */
    private final LicenseCounter licenseCounter;
    private final WebSudoManager webSudoManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final FormatService formatService;
    private final RecurringAnnouncementScheduler recurringAnnouncementScheduler;
    private static final String WEEK_DAY_CRON_DELIMITER = ",";

    /**
     * All ten collaborators are stored as given, and no call is made on them until a request
     * arrives.
     */
    public NotificationAdminCreateServlet(TemplateRenderer templateRenderer, UserManager userManager,
                                          NotificationService notificationService, PluginLicenseManager licenseStorageManager, 
                                          LicenseCounter licenseCounter, TokenChangeService tokenChangeService,
                                          WebSudoManager webSudoManager, PluginSettingsFactory pluginSettingsFactory,
                                          FormatService formatService,RecurringAnnouncementScheduler recurringAnnouncementScheduler) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseStorageManager = licenseStorageManager;
        this.licenseCounter = licenseCounter;
        this.tokenChangeService = tokenChangeService;
        this.webSudoManager = webSudoManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.formatService = formatService;
        this.recurringAnnouncementScheduler = recurringAnnouncementScheduler; 
    }

    /**
     * Renders the edit form. The request parameter "id" selects the record, and "project" scopes
     * the page to one project that a non-administrator may be allowed to edit.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("text/html");

        UserProfile userProfile = userManager.getRemoteUser();

        String username = userProfile != null ? userProfile.getUsername() : null;
        String thisProjectOnly = req.getParameter("project");
        boolean shouldFilterProject = thisProjectOnly != null;
        // The global setting "norsabex.announcer.projects" is read as a String. Null is treated as
        // "false" and the value is lower-cased, so a missing value, "false" and "FALSE" all turn
        // project mode off.
        String enabledProjectConfig = (String)pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
        if(enabledProjectConfig == null){
        	enabledProjectConfig = "false";
        }
        enabledProjectConfig = enabledProjectConfig.toLowerCase();
        // Web sudo is demanded only when project mode is off and no project parameter was sent. If
        // the web-sudo session check throws, enforceWebSudoProtection takes over the response and
        // the method returns without rendering the form.
        if(enabledProjectConfig.equals("false") && (!shouldFilterProject)) {
        	try {
        		webSudoManager.willExecuteWebSudoRequest(req);
        	}catch (WebSudoSessionException wes) {
				webSudoManager.enforceWebSudoProtection(req, res);				
				return;
			}
        }
        // "&&" binds tighter than "||", so a logged-in user passes either as an administrator or
        // by sending a project parameter that licenseCounter says they may edit. Everyone else
        // gets the security-breach page.
        if (username != null && (AnnouncerHelper.isAdminUser(userManager) || (thisProjectOnly != null) && licenseCounter.currentUserCanEdit(thisProjectOnly))) {
        	// These defaults describe a blank new announcement. They are replaced only when an
        	// existing id is loaded below.
        	String title = "";
            String contents = "<!-- insert your html here -->";
            String id = req.getParameter("id");
            String description = "";
            String type = "intercept";
            String buttonText = "";
            int format = 0;
            String group = null;
            boolean allowAnonymous = false;
            boolean isActive = true;
            boolean filterProject = false;
            boolean filterProjectRole = false;
            boolean filterGroups = false;
            boolean delayButton = false;
            boolean restrictByDate = false;
            boolean resetButton = false;
            boolean filterCategory = false;
            boolean filterUser=false;
            boolean isNewUser = false;
            boolean isCustomRecurrence = false;
            boolean isRunningType = false;
            boolean isRecurringType = false;
            boolean runIndefinitely = false;
            int runningFreq = 1;
            String runningType = "days";
	        String recurringType = "weekly";
	        int recurringDay = 1;
            long endTime=0;
            long startTime=0;
            String weeklyStartTime = "";
            String weeklyEndTime = "";
	        boolean isRecurringWeeklyType = false;
	        String selectedDays = "";
            
            String targetProject = "";
            String targetCategories = "";
        	String targetProjectRole = "";
            String targetUser = "";
            
            boolean showButton = true;
            int displayType = 0;
            // A project-scoped page fixes the target project and proposes "dialog" as the type.
            // For an existing record the stored type replaces it a few lines later.
            if (thisProjectOnly != null) {
                targetProject = thisProjectOnly;
                type = "dialog";
            }
            // An id of "-1" means a new notification. Any other value goes through
            // Integer.parseInt, which throws NumberFormatException out of doGet for a non-numeric
            // id.
            if (!id.equals("-1")) {
                Notification notification = notificationService.getThisNotification(Integer.parseInt(id));
                title = notification.getTitle();
                contents = notification.getHtml();
                description = notification.getDescription();
                type = notification.getType();
                allowAnonymous = notification.getAnonymous();
                isActive = notification.getActive();
                buttonText = notification.getButtonText();
                filterProject = notification.getFilterProject();
                filterGroups = notification.getFilterGroups();
                // The project parameter wins over the stored target, so the form stays scoped to
                // the project being edited.
                targetProject = thisProjectOnly != null ? thisProjectOnly : notification.getTargetProject();
                filterUser = notification.getFilterUser();
                targetUser = notification.getTargetUser();
                // Category filters and the new-user option are read only for CONFLUENCE or JIRA,
                // and project roles only for JIRA. Other products keep the defaults, and the
                // matching context keys are left out later.
                if ("CONFLUENCE".equals(licenseCounter.getApplicationType()) || "JIRA".equals(licenseCounter.getApplicationType())) {
                    filterCategory = notification.getFilterCategory();
                    targetCategories = notification.getTargetCategories();
                }
                if("JIRA".equals(licenseCounter.getApplicationType())) {
                    filterProjectRole = notification.getFilterProjectRole();
                    targetProjectRole = notification.getTargetProjectRole();
                }
                if ("CONFLUENCE".equals(licenseCounter.getApplicationType()) || "JIRA".equals(licenseCounter.getApplicationType())){
                	isNewUser = notification.getNewUserOption();
                }
                if(notification.getEndDate() != null ){
                	// 253402108200000 is the end date doPost stores when "run indefinitely" is
                	// chosen. It is turned back into the flag, and endTime stays 0 so the form
                	// shows no concrete end date.
                	if(Long.valueOf("253402108200000").equals(notification.getEndDate().getTime())){
                		runIndefinitely = true;
                	}else{
                		endTime = notification.getEndDate().getTime();
                	}
                }
                // Without a stored start date, startTime stays 0.
                if(notification.getStartDate() != null ) {
                	startTime = notification.getStartDate().getTime();
                }
                
                if (notification.getDateRestrict() != null ){
                	restrictByDate = notification.getDateRestrict();
                }
                 // The weekly window and selected days keep empty-string defaults unless the
                 // stored values are present, so the template always receives Strings.
                 if(notification.getWeeklyEndTime()!= null){
                    weeklyEndTime = notification.getWeeklyEndTime();
                }
                if(notification.getWeeklyStartTime()!= null)
                	weeklyStartTime = notification.getWeeklyStartTime();
                	if(notification.getRecurringWeeklyType()!=null)
                	isRecurringWeeklyType = notification.getRecurringWeeklyType();
                	if(StringUtils.isNotBlank(notification.getSelectedDays())){
                	selectedDays = notification.getSelectedDays();
                }
                
                // A negative stored format leaves the default format 0.
                if (notification.getFormat() > -1) {
                    format = notification.getFormat();
                }
                group = notification.getGroupTarget();
                delayButton = notification.getDelayButton();
                resetButton = notification.getResetButton();
                
                // On a project-scoped page the stored record must be project-filtered, and its
                // target with all colons removed must equal the requested key, ignoring case. For
                // example ":ABC:" passes for project=abc, but ":ABC::DEF:" reduces to "ABCDEF" and
                // is refused.
                if (thisProjectOnly != null) {
                    boolean block = true;
                    String project = notification.getTargetProject();
                    if (notification.getFilterProject() && (project != null)) {
                        project = project.replaceAll(":", "");
                        if (project.equalsIgnoreCase(thisProjectOnly)) {
                            block = false;
                        }
                    }
                    if (block) {
                        Map<String, Object> context = new HashMap<>();
                        context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
                        res.setContentType("text/html");
                        render("/templates/security-breach.vm", context, res);
                        return;
                    }
                }
                // Display type and showButton can be null in storage. Null keeps the defaults 0
                // and true.
                if (notification.getDisplay() != null) {
                    displayType = notification.getDisplay();
                }
                if (notification.getShowButton() != null) {
                    showButton = notification.getShowButton();
                }
                isCustomRecurrence = notification.getCustomRecurrenceOption();
                isRunningType = notification.getRunningTypeOption();
                isRecurringType = notification.getRecurringTypeOption();
                runningFreq = notification.getRunningFreq();
                
                if (StringUtils.isNoneBlank(notification.getRunningType())){
                	runningType = notification.getRunningType();
                }

                // The stored recurrence type decides which day field is read: "weekly" reads the
                // day of week and "monthly" the day of month. Any other value leaves recurringDay
                // at 1.
                if (StringUtils.isNoneBlank(notification.getRecurringType())){
                	recurringType = notification.getRecurringType();
                	if (recurringType.equals("weekly")){
                		recurringDay = notification.getDayOfWeek();
                	}else if (recurringType.equals("monthly")){
                		recurringDay = notification.getDayOfMonth();
                	}
                }
            }
            
            // Nulls, whether stored or defaulted, become empty strings, or "intercept" for the
            // type, so the template never receives null for these fields.
            if (group == null) {
                group = "";
            }
            if (type == null) {
                type = "intercept";
            }
            if (title == null) {
                title = "";
            }
            if (contents == null) {
                contents = "";
            }
            if (description == null) {
                description = "";
            }
            if (buttonText == null) {
                buttonText = "";
            }
            Map<String, Object> context = new HashMap<>();
            // A fresh XSRF token goes into the form under "norsabexXsfr". doPost refuses any
            // submission whose token is missing or fails validateXsrfToken.
            context.put("norsabexXsfr", licenseCounter.getXsrfToken(req,res));
            context.put("title", title);
            context.put("id", id);
            context.put("formats", formatService.getFormats());
            context.put("format", format);
            context.put("contents", contents);
            context.put("description", description);
            context.put("type", type);
            context.put("allowAnonymous", allowAnonymous);
            context.put("targetGroup", group);
            context.put("allGroups", licenseCounter.getAllGroups(username));
            context.put("isActive", isActive);
            context.put("buttonText", buttonText);
            context.put("targetProject", targetProject);
            // licenseCounter derives "targetProjects" from the colon-wrapped target string kept
            // under "targetProject".
            context.put("targetProjects",licenseCounter.getProjectString(targetProject));
            context.put("filterProject", filterProject);
            context.put("filterGroups", filterGroups);
            context.put("isRunIndefinitely", runIndefinitely);
            if("JIRA".equals(licenseCounter.getApplicationType())) {
                context.put("filterProjectRole", filterProjectRole);
                context.put("targetProjectRole", targetProjectRole);
                context.put("allProjectRoles", licenseCounter.getAllProjectRoles());
            }
            context.put("delayButton", delayButton);
            context.put("resetButton", resetButton);
            context.put("availableProjects", licenseCounter.getAllProjects(username));
            // The same project map is also sent as "value (key)" strings. doPost reads the key
            // back out of the last parentheses of each selected entry.
            context.put("allProjects", selectOptionFormatter(licenseCounter.getAllProjects(username)));
            // The servlet itself is exposed so the template can call isTargetSelected, sortMap and
            // getCheckLicense.
            context.put("helper", this);
            context.put("product", licenseCounter.getApplicationType());
            context.put("containerProjectName", licenseCounter.getProductContainerName());
            context.put("showButton", showButton);
            context.put("displayTypes", new DisplayTypeHolder().getDisplayTypes());
            context.put("displayType", displayType);
            context.put("flagsSupported", licenseCounter.areFlagsSupported());
            context.put("endTime", endTime);
            context.put("startTime",startTime);
            context.put("restrictByDate", restrictByDate);
            context.put("weeklyEndTime", weeklyEndTime);
            context.put("weeklyStartTime",weeklyStartTime);
            context.put("isRecurringWeeklyType", isRecurringWeeklyType);
            context.put("selectedDays",selectedDays);
            // projectEdit defaults to false. A project-scoped page overwrites both it and
            // filterProject with true, replacing the stored filterProject placed above.
            context.put("projectEdit", false);
            context.put("shouldFilterProject", shouldFilterProject);
            if (thisProjectOnly != null) {
                context.put("filterProject", true);
                context.put("projectEdit", true);
            }
            // Null when the licence is present and has no error, otherwise a message for the page
            // to show.
            context.put("license", getCheckLicense());
            
            // The category keys are added only for CONFLUENCE or JIRA, the same condition under
            // which they were loaded above.
            if ("CONFLUENCE".equals(licenseCounter.getApplicationType()) || "JIRA".equals(licenseCounter.getApplicationType())) {
                context.put("filterCategory", filterCategory);
                context.put("targetCategories", targetCategories);
                context.put("allCategories", licenseCounter.getAllCategories());
            }

            if ("CONFLUENCE".equals(licenseCounter.getApplicationType()) || "JIRA".equals(licenseCounter.getApplicationType())) {
                context.put("isNewUser", isNewUser);
            }
            context.put("isCustomRecurrence", isCustomRecurrence);
            context.put("isRecurringType", isRecurringType);
            context.put("isRunningType", isRunningType);
            context.put("recurringType", recurringType);
            context.put("runningType", runningType);
            context.put("runningFreq", runningFreq);
            context.put("recurringDay", recurringDay);
            context.put("filterUser", filterUser);
            context.put("targetUser", targetUser);
            context.put("allUsers", licenseCounter.getActiveUsers());
            
            render("/templates/admin-edit-updated.vm", context, res);
        } else {
            Map<String, Object> context = new HashMap<>();
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    /**
     * Saves the submitted form. All parameters are parsed before any access decision, the record
     * is changed only when block ends false, and a successful save writes no response body. A
     * number field that is not numeric throws NumberFormatException before anything is stored.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("text/html");
        String id = req.getParameter("id");
        String title = req.getParameter("title");
        String description = req.getParameter("description");
        String contents = req.getParameter("contents");
        UserProfile currentUser = userManager.getRemoteUser();
        String type = req.getParameter("type");
        String buttonText = req.getParameter("buttonText");
        String targetProject = req.getParameter("targetProject");
        String updatedTargetProject = "";
        // For JIRA and CONFLUENCE the comma-separated selection is rebuilt as colon-wrapped keys.
        // An entry in "Name (KEY)" form is cut to the text between its last '(' and last ')', so
        // "Alpha (AL),BE" becomes ":AL::BE:". A blank selection is left as sent.
        if (("JIRA".equals(licenseCounter.getApplicationType()) || "CONFLUENCE".equals(licenseCounter.getApplicationType())) && StringUtils.isNoneBlank(targetProject)) {
            for (String project : targetProject.split(",")) {
            	String pkey = project;
            	if(project.contains("(")){
            		pkey = project.substring(project.lastIndexOf("(")+1,project.lastIndexOf(")"));
            	}
                updatedTargetProject += ":" + pkey + ":";
            }
            targetProject = updatedTargetProject;
        }else if(licenseCounter.getApplicationType().equals("BITBUCKET")){
        	targetProject = req.getParameter("targetProject");
        	if(targetProject.indexOf(":") == -1){
        		targetProject = ":" + targetProject + ":";
        	}
        }
        String targetCategories = "";
        String targetProjectRole = null;

        if ("JIRA".equals(licenseCounter.getApplicationType())) {
            targetProjectRole = req.getParameter("targetProjectRole");
        }

        // Without a format parameter the format stays 0.
        int format = 0;
        if (req.getParameter("format") != null) {
            format = Integer.parseInt(req.getParameter("format"));
        }

        String groupTarget = req.getParameter("targetGroup");
        boolean allowAnonymous = false;
        boolean isActive = false;
        boolean filterProject = false;
        boolean filterGroups = false;
        boolean filterCategory = false;
        boolean filterProjectRole = false;
        boolean filterUser = false;
        String targetUser = null;
        boolean delayButton = false;
        boolean showButton = false;
        boolean resetButton = false;
        boolean restrictByDate = false;
        boolean runIndefinitely = false;
        boolean isNewUser = false;
        boolean isCustomRecurrence = false;
        boolean isRunningType = false;
        boolean isRecurringType = false;
        int runningFreq = 1;
        String runningType = "days";
        String recurringType = "weekly";
        int recurringDay = 1;
        int displayType = 0;
        logger.debug(req.getParameter("allowAnonymous"));
        
        if (req.getParameter("runIndefinitely") != null) {
        	runIndefinitely=Boolean.parseBoolean(req.getParameter("runIndefinitely"));
        }
        if (req.getParameter("timeRestrict")!= null) {
        	restrictByDate=Boolean.parseBoolean(req.getParameter("timeRestrict"));
        }
        // -1 marks a time that was not posted. It is still written below as new Date(-1).
        long startTime = -1, endTime = -1;
        boolean isRecurringWeeklyType = false;
        String selectedDays = "";
        String weeklyStartTime = "";
        String weeklyEndTime = "";
        Integer browserOffset = null;
        if(req.getParameter("end-time") != null){
        	endTime = Long.parseLong(req.getParameter("end-time"));
        }
        // Run-indefinitely replaces any posted end-time with the value doGet recognises as "no
        // end".
        if(runIndefinitely){
        	endTime = Long.parseLong("253402108200000");
        }
        if(req.getParameter("start-time") != null){
        	startTime = Long.parseLong(req.getParameter("start-time"));
        }
        if(req.getParameter("isRecurringWeeklyType")!= null){
        	isRecurringWeeklyType = Boolean.parseBoolean(req.getParameter("isRecurringWeeklyType"));
        }
        if(StringUtils.isNotBlank(req.getParameter("weeklyStartTime"))){
        	weeklyStartTime = req.getParameter("weeklyStartTime");
        }
        if(StringUtils.isNotBlank(req.getParameter("weeklyEndTime"))){
        	weeklyEndTime = req.getParameter("weeklyEndTime");
        }
        logger.debug("Browser Offset: "+req.getParameter("announcer_browser_offset"));
        // The browser offset stays null when blank, and it is stored only for a weekly custom
        // recurrence.
        if(StringUtils.isNotBlank(req.getParameter("announcer_browser_offset"))){
        	browserOffset = Integer.parseInt(req.getParameter("announcer_browser_offset"));
        }
        if(StringUtils.isNotBlank(req.getParameter("selectedDays"))){
        	selectedDays = req.getParameter("selectedDays");
        }
        if (req.getParameter("showButton") != null) {
            showButton = Boolean.parseBoolean(req.getParameter("showButton"));
        }
        // Intercept and dialog announcements always store showButton true, whatever the checkbox
        // said.
        if (type.equalsIgnoreCase("intercept") || type.equalsIgnoreCase("dialog")) {
            showButton = true;
        }
        if (req.getParameter("displayType") != null) {
            displayType = Integer.parseInt(req.getParameter("displayType"));
            // Only display types 0 to 4 are kept, and any other number falls back to 0. For
            // example 7 is stored as 0.
            if (!((displayType == 0) || (displayType == 2) || (displayType == 1) || (displayType == 3) || (displayType == 4))) {
                displayType = 0;
            }
        }
        if (req.getParameter("isActive") != null) {
            isActive = Boolean.parseBoolean(req.getParameter("isActive"));
        }
        if (req.getParameter("filterProject") != null) {
            filterProject = Boolean.parseBoolean(req.getParameter("filterProject"));
        }
        if ("JIRA".equals(licenseCounter.getApplicationType()) && req.getParameter("filterProjectRole") != null) {
            filterProjectRole = Boolean.parseBoolean(req.getParameter("filterProjectRole"));
        }
        if (req.getParameter("format") != null) {
            format = Integer.parseInt(req.getParameter("format"));
        }
        if (req.getParameter("filterGroups") != null) {
            filterGroups = Boolean.parseBoolean(req.getParameter("filterGroups"));
        }
        if (req.getParameter("filterUser") != null) {
            filterUser = Boolean.parseBoolean(req.getParameter("filterUser"));
            if(filterUser){
            	targetUser = req.getParameter("targetUser");
            }
        }
        if (req.getParameter("delayButton") != null) {
            delayButton = Boolean.parseBoolean(req.getParameter("delayButton"));
        }
        if (req.getParameter("resetButton") != null) {
            resetButton = Boolean.parseBoolean(req.getParameter("resetButton"));
        }
        if (req.getParameter("allowAnonymous") != null) {
            allowAnonymous = Boolean.parseBoolean(req.getParameter("allowAnonymous"));
        }
        if (groupTarget == null) {
            groupTarget = "";
        }
        // "norsabex-default" means "leave this field as it is". These fields become null, and the
        // setters below skip nulls, so an edit keeps the stored text and a new record keeps what
        // createNewNotification gave it.
        if ((title != null) && title.equals("norsabex-default")) {
            title = null;
        }
        if ((description != null) && description.equals("norsabex-default")) {
            description = null;
        }
        if ((contents != null) && contents.equals("norsabex-default")) {
            contents = null;
        }
        if ((type != null) && type.equals("norsabex-default")) {
            type = null;
        }
        // An empty button text becomes null here and is later stored as "", so the stored button
        // text is never null.
        if ((buttonText != null) && buttonText.equals("")) {
            buttonText = null;
        }
        if ("CONFLUENCE".equals(licenseCounter.getApplicationType()) || "JIRA".equals(licenseCounter.getApplicationType())) {
            if (req.getParameter("filterCategory") != null) {
                filterCategory = Boolean.parseBoolean(req.getParameter("filterCategory"));
            }
            // For other products targetCategories stays "", which is what gets stored.
            targetCategories = req.getParameter("targetCategory");
        }
        if (("CONFLUENCE".equals(licenseCounter.getApplicationType()) || "JIRA".equals(licenseCounter.getApplicationType())) && req.getParameter("newUserButton") != null) {
            isNewUser = Boolean.parseBoolean(req.getParameter("newUserButton"));
        }
        if (req.getParameter("customRecurrence") != null) {
            isCustomRecurrence = Boolean.parseBoolean(req.getParameter("customRecurrence"));
        }
        if (req.getParameter("isRunningType") != null) {
            isRunningType = Boolean.parseBoolean(req.getParameter("isRunningType"));
        }
        if (req.getParameter("isRecurringType") != null) {
            isRecurringType = Boolean.parseBoolean(req.getParameter("isRecurringType"));
        }
        if (req.getParameter("runningFreq") != null) {
            runningFreq = Integer.parseInt(req.getParameter("runningFreq"));
        }
        if (req.getParameter("recurringDaySelector") != null) {
            recurringDay = Integer.parseInt(req.getParameter("recurringDaySelector"));
        }
        if (req.getParameter("runningTypeSelector") != null) {
            runningType = req.getParameter("runningTypeSelector");
        }        
        if (req.getParameter("recurringTypeSelector") != null) {
            recurringType = req.getParameter("recurringTypeSelector");
        }
        // For a running-type announcement the end time is recomputed as now plus runningFreq
        // units, replacing any posted or indefinite end. For example "weeks" with 2 gives now plus
        // two weeks. Any other unit leaves the calendar at now, so the end equals the current
        // time.
        if(isRunningType){
            
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            if(runningType.equals("days"))
                cal.add(Calendar.DAY_OF_MONTH,runningFreq);
            if(runningType.equals("weeks"))
                cal.add(Calendar.WEEK_OF_YEAR, runningFreq);
            if(runningType.equals("months"))
                cal.add(Calendar.MONTH, runningFreq);      

            endTime = cal.getTimeInMillis();
        }
        logger.debug(String.format("Saving %s for %s with a description of %s and contents: %s", title, currentUser != null ? currentUser.getUsername() : null, description, contents));

        Notification notification = null;
        	
        boolean block = true;
        // An existing record is loaded before the access check, and for non-administrators it is
        // loaded again below.
        if (!id.equals("-1")) {
            notification = notificationService.getThisNotification(Integer.parseInt(id));
        }
        // A logged-in administrator is always allowed. A non-administrator editing a record needs
        // it project-filtered, edit rights on its colon-stripped target, filterProject posted as
        // true, and edit rights on the colon-stripped new target. Note that ":AL::BE:" is passed
        // as "ALBE".
        boolean isAdmin = AnnouncerHelper.isAdminUser(userManager);
        if (currentUser != null && isAdmin) {
            block = false;
        } else if(!id.equals("-1")){
        	notification = notificationService.getThisNotification(Integer.parseInt(id));
        	if ((currentUser != null) && !isAdmin && (notification != null) && notification.getFilterProject() && (notification.getTargetProject() != null)) {
        		 String pKey = notification.getTargetProject();
                 if (pKey != null) {
                     pKey = pKey.replaceAll(":", "");
                     if (notification.getTargetProject().contains(pKey)) {
                         if (licenseCounter.currentUserCanEdit(pKey) && filterProject && (targetProject != null)
                                 && licenseCounter.currentUserCanEdit(targetProject.replaceAll(":", ""))) {
                             block = false;
                         }
                     }
                 }
            }
        } else if ((currentUser != null) && !isAdmin && filterProject && targetProject != null) {
            String pKey =  targetProject;
            if (pKey != null) {
                pKey = pKey.replaceAll(":", "");
                if (targetProject.contains(pKey)) {
                    if (licenseCounter.currentUserCanEdit(pKey)) {
                        block = false;
                    }
                }
            }
        }
        // check xsfr token to ensure that the post is a legit post and not from a remote server
        if (req.getParameter("norsabexXsfr") == null) {
            // This runs after the permission checks and can only set block back to true, so even
            // an administrator is refused without a valid token.
            block = true;
        } else if (!licenseCounter.validateXsrfToken(req,req.getParameter("norsabexXsfr"))) {
            block = true;
        }

        if (!block) {
            // A new record is created only after access has been granted, so a refused post never
            // creates one.
            if (id.equals("-1")) {
                notification = notificationService.createNewNotification();
            }
            if (contents != null) {
                notification.setHtml(contents);
            }
            if (type != null) {
                notification.setType(type);
            }
            if (description != null) {
                notification.setDescription(description);
            }
            if (title != null) {
                notification.setTitle(title);
            }
            if (buttonText != null) {
                notification.setButtonText(buttonText);
            } else {
                notification.setButtonText("");
            }
            
            // Both dates are always written, so a missing start-time or end-time is stored as new
            // Date(-1).
            notification.setStartDate(new Date(startTime));
            notification.setEndDate(new Date(endTime));
            
            notification.setDateRestrict(restrictByDate);
            notification.setFormat(format);
            notification.setAnonymous(allowAnonymous);
            notification.setActive(isActive);
            notification.setDelayButton(delayButton);
            notification.setResetButton(resetButton);
            notification.setFilterProject(filterProject);
            notification.setFilterGroups(filterGroups);
            notification.setFilterProjectRole(filterProjectRole);
            notification.setShowButton(showButton);
            notification.setDisplay(displayType);

            notification.setFilterCategory(filterCategory);
            notification.setTargetCategories(targetCategories);
            notification.setGroupTarget(StringUtils.isNoneBlank(groupTarget) ? groupTarget : "");
            // Blank targets, and the literal ":null:" that results from wrapping a "null" entry,
            // are stored as empty strings.
            notification.setTargetProject(StringUtils.isNoneBlank(targetProject) && !targetProject.equalsIgnoreCase(":null:") ? targetProject : "");
            notification.setTargetProjectRole(StringUtils.isNoneBlank(targetProjectRole) && !targetProjectRole.equalsIgnoreCase(":null:") ? targetProjectRole : "");
            notification.setNewUserOption(isNewUser);
            notification.setFilterUser(filterUser);
            notification.setTargetUser(StringUtils.isNoneBlank(targetUser) ? targetUser : null);
            notification.setCustomRecurrenceOption(isCustomRecurrence);
            notification.setRecurringTypeOption(isRecurringType);
            notification.setRunningTypeOption(isRunningType);
            notification.setRecurringType(recurringType);
            notification.setRunningFreq(runningFreq);
            notification.setRunningType(runningType);
            notification.setRecurringWeeklyType(isRecurringWeeklyType);
            
            // Only the day field that matches the recurrence type is written. The other keeps its
            // previous stored value.
            if(StringUtils.isNoneBlank(recurringType) && recurringType.equals("weekly")){
                notification.setDayOfWeek(recurringDay);
            }else if(StringUtils.isNoneBlank(recurringType) && recurringType.equals("monthly")){
                notification.setDayOfMonth(recurringDay);
            }
            // For an active, date-restricted record, tempActive follows the mode. Running type
            // needs now at or after the start. Recurring type asks isActiveNotification with
            // RECURRING. Otherwise now must lie between start and end inclusive, so a start of
            // 10:00, end of 12:00 and now of 11:00 gives true. An active record without
            // restriction is always true, and an inactive one false.
            if(notification.getActive()) {
            	if(BooleanUtils.isTrue(notification.getDateRestrict())) {
            		Date currentDate = new Date();
            		if(isRunningType){
            			notification.setTempActive(currentDate.compareTo(notification.getStartDate()) > -1);            		
            		}else if(isRecurringType){
            			boolean isTempActive = notificationService.isActiveNotification(notification, RecurrenceType.RECURRING, currentDate);
            			notification.setTempActive(isTempActive);
            		}else{   
            			notification.setTempActive(currentDate.compareTo(notification.getStartDate()) > -1 && currentDate.compareTo(notification.getEndDate()) < 1 );
            		}
                	// The token service is refreshed here for every active date-restricted save,
                	// and again after saving for login and intercept types.
                	tokenChangeService.updateToken();
                }else {
                	notification.setTempActive(true);
                }
            }else if(!notification.getActive()){
            	notification.setTempActive(false);
            }
            // The weekly window, days and offset are written only when the weekly type is chosen
            // with non-blank days. The cron expression is built from the notification and the
            // posted start time, then scheduled for a new record or rescheduled for an existing
            // one.
            if (isCustomRecurrence){
                if(isRecurringWeeklyType && StringUtils.isNotBlank(selectedDays)){
                	notification.setSelectedDays(selectedDays);
                	notification.setWeeklyStartTime(weeklyStartTime);
                	notification.setWeeklyEndTime(weeklyEndTime);
                	notification.setBrowserOffset(browserOffset);
                }
                String cronExpression = AnnouncerHelper.generateCronExpression(notification, startTime);
                if(id.equals("-1")){
                    logger.debug("** New notification is being created which is of custom recurrence type ** ");
                    logger.debug(String.format("** Scheduling a recurring job with cron %s ", cronExpression));
                    recurringAnnouncementScheduler.schedule(cronExpression, notification);
                    logger.debug("** Recurring Job Scheduled **");
                }else{
                    logger.debug("** Existing notification is being created which is of custom recurrence type ** ");
                    logger.debug(String.format("** Scheduling a recurring job with cron %s ", cronExpression));
                    recurringAnnouncementScheduler.reschedule(cronExpression, notification);
                    logger.debug("** Recurring Job Scheduled **");
                }
            } else if (!id.equals("-1")) {
                // without custom recurrence no job may keep resetting the notification
                recurringAnnouncementScheduler.unscheduleJob(notification);
            }           
            // The record is saved only after the scheduler has been handed the notification, so
            // any change the scheduler makes to it is persisted.
            notificationService.saveNotification(notification);

            // When type was reset by the "norsabex-default" marker it is null here, and the token
            // is not refreshed at this point.
            if ("login".equals(type) || "intercept".equals(type)) {
                tokenChangeService.updateToken();
            }
        } else {
            Map<String, Object> context = new HashMap<>();
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    /**
     * Writes the rendered template straight into the response writer, so callers set the content
     * type before calling it.
     */
    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }

    /**
     * Returns null only when a licence exists and reports no error. An "EXPIRED" error gives the
     * evaluation-expired text, any other error adds its name to the message, and a missing licence
     * asks for an evaluation licence.
     */
    public String getCheckLicense(){
        if (licenseStorageManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseStorageManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                if (pluginLicense.getError().get().name().equals("EXPIRED")) {
                    return "The evaluation license has expired. Please contact your System administrator";
                } else {
                    return "An error occurred while validating your license for this plugin: " + pluginLicense.getError().get().name();

                }
            } else {
                return null;
            }
        } else {
            return "Plugin is not licensed. In order to evaluate this plugin you need to create an evaluation license";
        }
    }
    /**
     * Targets are stored colon-wrapped, so the test looks for ":val:" as a whole. For example "AB"
     * matches ":AB::CD:" but not ":ABC:", and a null string never matches.
     */
    public boolean isTargetSelected(String val, String fullString){
    	if(fullString==null)
    		return false;
        return fullString.contains(":" + val + ":");
    }
    
    /**
     * The returned TreeMap holds every entry of the given map, ordered by key through
     * ValueComparator. For example keys "B" and "A" iterate as "A", "B".
     */
    public TreeMap<String,String> sortMap(Map<String,String> map){
    	ValueComparator comparator =  new ValueComparator(map);
        TreeMap<String,String> retMap = new TreeMap<String,String>(comparator);
    	retMap.putAll(map);
    	return retMap;
    }
    
    /**
     * Orders the map keys with String.compareTo. Equal keys compare as 0, so a TreeMap built on it
     * keeps one entry per key.
     */
    class ValueComparator implements Comparator<String> {

		Map<String, String> base;

		public ValueComparator(Map<String, String> base) {
			this.base = base;
		}

		@Override
		public int compare(String a, String b) {
				return a.compareTo(b);
		}
	}
    /**
     * Turns each entry into "value (key)". For example key "AL" with value "Alpha" becomes "Alpha
     * (AL)". The list follows the map's iteration order, and an empty map gives an empty list.
     */
    private List<String> selectOptionFormatter(Map<String, String> options){
    	List<String> formattedOptions = new ArrayList<String>();
    	for(Map.Entry<String,String> option : options.entrySet()){
    		formattedOptions.add(option.getValue() + " (" + option.getKey() + ")");
    	}
    	return formattedOptions;
    }
}
