/*
 * Answers licensing, user, group and project questions for Bitbucket by handing each call to the
 * injected Bitbucket services (license, permission, user, project, avatar) or to the SAL user
 * manager. Every field is a final service reference set once in the constructor, so the class
 * holds no mutable state of its own. Request-bound methods read the current request through
 * RequestManager or take the servlet request as an argument. Group and user lookups read
 * fixed-size pages, and report emails are built from a Soy template by SoyMailBuilder and then
 * handed to MailService.
 */
package com.norsabex.licensecounters;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.i18n.I18nKey;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.mail.SoyMailBuilder;
import com.atlassian.bitbucket.mail.SoyMailMessageRequest;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.request.RequestManager;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.DateFormatter;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.google.common.collect.Lists;
import com.norsabex.ao.Notification;
import com.norsabex.bbserver.BitBucketTokenGenerator;
import com.norsabex.cache.NotificationCacheEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for determining the number of Bitbucket user licenses
 * <p>
 * Concrete Class {@link LicenseCounter} that implements for BitBucket ONLY
 *
 */
public class BitBucketLicenseCounter implements LicenseCounter {

	/**
	 * Used only for debug tracing of project-key parsing and project existence checks.
	 */
	private final Logger logger = LoggerFactory.getLogger(BitBucketLicenseCounter.class);
	private final LicenseService licenseService;

	/**
	 * Page size for getUserNamesInGroup, where page i starts at offset i * 1000 and asks for 1000
	 * users.
	 */
	private static final int RESULTS_PER_REQUEST = 1000;
	private final AvatarService avatarService;
	private final UserService userService;
	private final PermissionService permissionService;
	private final PermissionValidationService permissionValidationService;
	private final ProjectService projectService;
	private final PluginSettingsFactory pluginSettingsFactory;

	private final XsrfTokenAccessor xsrfTokenAccessor;
	private final RequestManager requestManager;

	private final UserManager salUserManager;

	private final DateFormatter formatter;

	private final MailService mailService;

	private final SoyMailBuilder soyMailBuilder;

	/**
	 * Stores each dependency as given without null checks, so a null service shows up only when a
	 * method that uses it runs.
	 */
	public BitBucketLicenseCounter(
			LicenseService licenseService, AvatarService avatarService,
			UserService userService, PermissionService permissionService,
			ProjectService projectService,
			PermissionValidationService permissionValidationService,
			PluginSettingsFactory pluginSettingsFactory,
			XsrfTokenAccessor xsrfTokenAccessor, RequestManager requestManager,
			UserManager salUserManager,
			DateFormatter formatter, MailService mailService, SoyMailBuilder soyMailBuilder) {
		this.licenseService = licenseService;
		this.avatarService = avatarService;
		this.userService = userService;
		this.permissionService = permissionService;
		this.projectService = projectService;
		this.permissionValidationService = permissionValidationService;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.xsrfTokenAccessor = xsrfTokenAccessor;
		this.requestManager = requestManager;
		this.salUserManager = salUserManager;
		this.formatter = formatter;
		this.mailService = mailService;
		this.soyMailBuilder = soyMailBuilder;
	}

	/**
	 * Gets the number of users the license allows
	 *
	 * @return Number of users the license allows
	 */
	@Override
	public int getNumberOfUsers() {
		// Read straight from the license service on every call, with nothing cached here.
		return licenseService.getLicensedUsersCount();
	}

	/**
	 * Gets the application type
	 *
	 * @return always "BITBUCKET"
	 */
	@Override
	public String getApplicationType() {
		return "BITBUCKET";
	}


	@Override
	public String getAvatarURL(final String username) {
		// The avatar request asks for an image of size 45, and the user is resolved by name before
		// the URL lookup.
		final AvatarRequest avatarRequest = new AvatarRequest(false, 45);
		return avatarService.getUrlForPerson(userService.getUserByName(username), avatarRequest);
	}

	@Override
	public Map<String, String> getActiveUsers() {
		// Only this one page is read, so at most 100000 direct grants, 100000 granted groups and
		// 100000 members per group are considered.
		final PageRequest pageRequest = new PageRequestImpl(0, 100000);
		// Keyed by the user id as a string, so a user licensed directly and through one or more
		// groups appears once, and later puts only rewrite the same name.
		final Map<String, String> userMap = new HashMap<>();
		for (final ApplicationUser stashUser : permissionService.getGrantedUsers(Permission.LICENSED_USER, pageRequest).getValues()) {
			userMap.put(String.valueOf(stashUser.getId()), stashUser.getName());
		}
		for (final String groupName : permissionService.getGrantedGroups(Permission.LICENSED_USER, pageRequest).getValues()) {
			for (final ApplicationUser stashUser : userService.findUsersByGroup(groupName, pageRequest).getValues()) {
				userMap.put(String.valueOf(stashUser.getId()), stashUser.getName());
			}
		}
		return userMap;
	}

	/**
	 * Gets all the projects
	 *
	 * @param username unused
	 * @return Map of ProjKey to Human Name of Projects
	 */
	@Override
	public Map<String, String> getAllProjects(String username) {
		final Map<String, String> retMap = new HashMap<>();
		// Each key is resolved again with getByKey to get its display name, for example key "ABC"
		// maps to the name of project ABC.
		for (final String k : projectService.findAllKeys()) {
			Project project = projectService.getByKey(k);
			retMap.put(k, project.getName());
		}
		return retMap;
	}

	/**
	 * UI Request project key, gets the project key from the request URI
	 * @param obj typically the {@link javax.servlet.http.HttpServletRequest}
	 * @return the key of an existing project, or null
	 */
	@Override
	public String getProjectKey(Object obj) {
		// The cast requires a servlet request; any other object throws ClassCastException.
		final HttpServletRequest request = (HttpServletRequest) obj;
		if (request.getRequestURI() != null && !request.getRequestURI().isEmpty()) {
			String projectKey = null;
			// Both URL forms are matched after the context path, for example context "/bb" and URI
			// "/bb/projects/ABC/repos/x" leave "ABC/repos/x", from which the key "ABC" is taken.
			final String mvcStartPath = request.getContextPath() + "/mvc/projects/";
			final String nonmvcStartPath = request.getContextPath() + "/projects/";
			String manipulationPath = null;
			if (request.getRequestURI().startsWith(mvcStartPath)) {
				manipulationPath = request.getRequestURI().substring(mvcStartPath.length());
			} else if (request.getRequestURI().startsWith(nonmvcStartPath)) {
				manipulationPath = request.getRequestURI().substring(nonmvcStartPath.length());
			} else {
				return null;
			}
			logger.debug("Manip path: " + manipulationPath);
			// A URI equal to the prefix itself leaves an empty path and ends in null.
			if (!manipulationPath.isEmpty()) {
				if (manipulationPath.contains("/")) {
					projectKey = manipulationPath.substring(0, manipulationPath.indexOf("/"));
				} else {
					projectKey = manipulationPath;
				}
				logger.debug("projectKey: " + projectKey);
				// The key is returned only for an existing project, so callers get null both for
				// URIs outside projects and for unknown keys.
				if (projectService.getByKey(projectKey) != null) {
					return projectKey;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Get the raw response of the current request
	 *
	 * @return HttpServletResponse
	 */
	@Override
	public HttpServletResponse getResponseObject() {
		// Cast to the servlet type from the raw response held by the current request context.
		return (HttpServletResponse) requestManager.getRequestContext().getRawResponse();
	}

	@Override
	public HttpServletRequest getRequestObject() {
		return (HttpServletRequest) requestManager.getRequestContext().getRawRequest();
	}

	@Override
	public String getProductContainerName() {
		return "project";
	}

	@Override
	public int getNumUsersInGroup(final String groupName) {
		if (!userService.existsGroup(groupName)) {
			// -2 marks a group that does not exist, which keeps it apart from 0 for an existing
			// group with no members.
			return -2;
		}
		// Members are counted by iterating one page of up to 1048576 users.
		final PageRequest pageRequest = new PageRequestImpl(0, 1024 * 1024);
		int c = 0;
		for (final ApplicationUser stashUser : userService.findUsersByGroup(groupName, pageRequest).getValues()) {
			c++;
		}
		return c;
	}

	@Override
	public List<String> getUserNamesInGroup(final String groupName) {
		final List<String> users = Lists.newArrayList();
		// The first page starts at offset 0, and later pages are fetched inside the loop.
		List<ApplicationUser> results = Lists.newArrayList(userService.findUsersByGroup(groupName, new PageRequestImpl(0, RESULTS_PER_REQUEST)).getValues());
		int i = 1;
		// Paging stops at the first empty page, for example 2500 members give pages of 1000, 1000
		// and 500, then an empty fourth call at offset 3000 ends the loop.
		while (results.size() > 0) {
			//user API
			users.addAll(results.stream().map(ApplicationUser::getSlug).collect(Collectors.toList()));
			//page request
			results = Lists.newArrayList(userService.findUsersByGroup(groupName, new PageRequestImpl((i * RESULTS_PER_REQUEST), RESULTS_PER_REQUEST)).getValues());
			// Collected values are user slugs, not display names.
			i++;
		}
		return users;
	}

	/**
	 * Are the current User Permitted to view the edit a Announcement Result in the Project referenced by the
	 * <em>key</em> parameter?
	 *
	 * @param key Key of Project
	 * @return If project announcements are enabled and the current user is admin of the project
	 */
	@Override
	public boolean currentUserCanEdit(final String key) {
		// A missing setting counts as "false", and only the exact string "false" disables editing,
		// so any other stored value goes on to the permission check.
		String enabledProjectConfig = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
		if (enabledProjectConfig == null) {
			enabledProjectConfig = "false";
		}
		if (enabledProjectConfig.equals("false")) {
			return false;
		}
		final Project project = projectService.getByKey(key);
		// An unknown project key is refused before any permission check.
		if (project == null) {
			return false;
		}
		try {
			// validateForProject throws AuthorisationException when the current user lacks
			// PROJECT_ADMIN on the project, and that exception becomes false; other exceptions
			// propagate.
			permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
			return true;
		} catch (AuthorisationException e) {
			return false;
		}
	}

    /**
     * Gets the XSRF token for the request
     */
	@Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response) {
        // The token is derived from the request alone.
        return BitBucketTokenGenerator.generateToken(request);
    }

    /**
     * Validates the XSRF token for the request
     */
    @Override
    public boolean validateXsrfToken(HttpServletRequest request, String token) {
        return BitBucketTokenGenerator.validateToken(request, token);
    }


    /**
     * Variables about the current user to be injected into the client template.
     */
    @Override
	public Map<String, String> getVarData() {
        // Anonymous defaults are set first and overwritten field by field when a remote user is
        // logged in.
        Map<String, String> data = new HashMap<>();
        data.put("EMAIL", "");
        data.put("FULL_NAME", "Anonymous");
        data.put("USER_NAME", "anonymous");
        final UserProfile currentUser = salUserManager.getRemoteUser();

        if (currentUser != null) {
            data.put("EMAIL", currentUser.getEmail());
            data.put("FULL_NAME", currentUser.getFullName());
            data.put("USER_NAME", currentUser.getUsername());
        }
        return data;
    }

    /**
     * Paths to exclude, separated by |
     */
    @Override
	public String getSkippedPaths() {
        // Entries are joined by "|" and split across two concatenated literals, with no separator
        // at either end of the whole string.
        return "/scm/|/plugins/servlet/upm|/plugins/servlet/norsabex/admin/notifications|/admin/backups|" +
                "/mvc/maintenance|/unavailable/|/login|/rest/keys|/plugins/servlet/autounapprove|/plugins/servlet/applinks";
    }

    /**
     * Does the current application support flag event matching
     */
    @Override
	public boolean areFlagsSupported() {
        return true;
    }

    /**
     * Returns the plugin key
     */
    @Override
	public String getPluginKey() {
        return "com.norsabex.atl-announcer-stash";
    }


	@Override
	public JSONObject getGroupsStartingWith(final String startString, final String excludeGroup) throws JSONException {
		return findGroupsAsBean(startString, excludeGroup);
	}

    /**
     * Finds a list of Groups, helper method
     *
     * @throws JSONException
     */
    public JSONObject findGroupsAsBean(final String startString, final String excludeGroups) throws JSONException {
        final List<String> groupNames = Lists.newArrayList();
        JSONObject groupsContainer = new JSONObject();
        // SAL is asked for at most 20 group names starting with the prefix, from index 0.
        List<String> groups = Lists.newArrayList(salUserManager.findGroupNamesByPrefix(startString, 0, 20));
        int total = limitGroupResults(groups, excludeGroups, groupNames);
        groupsContainer.put("groups", groupNames);
        groupsContainer.put("total", total);
        return groupsContainer;
    }

    /**
     * Adds each group except the excluded name to groupNames, up to 20, and returns the fetched
     * count minus each excluded match, for example [dev, Devops, design] with exclude "devops"
     * gives [dev, design] and total 2.
     */
    private int limitGroupResults(final List<String> groups, final String excludeGroups,
                                  final List<String> groupNames) {
        int limit = 20;
        int i = 0;
        int total = groups.size();
        for (final String group : groups) {
            if (i >= limit) {
                break;
            }
            // The exclusion is one name compared case-insensitively, and excludeGroups must not be
            // null or this call throws.
            if (!excludeGroups.equalsIgnoreCase(group)) {
                groupNames.add(group);
                i++;
            } else {
                total -= 1;
            }
        }
        return total;
    }

	@Override
	public String getProjectString(String targetProject) {
		return null;
	}

	@Override
	public String parseDate(final Date date) {
		// Uses the LONGAGE format type of Bitbucket's DateFormatter.
		return formatter.formatDate(date, DateFormatter.FormatType.LONGAGE);

	}

	@Override
	public JSONObject getProjectsStartingWith(String start, String exclude) throws JSONException {
		return null;
	}

	@Override
	public boolean isProjInCategory(String[] targetCategories, String projKey) {
		return false;
	}

	@Override
	public JSONObject getCategoriesStartingWith(String start, String exclude) throws JSONException {
		return null;
	}

	@Override
	public JSONObject getProjectRolesStartingWith(String start, String exclude) throws JSONException {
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
	public boolean isGroupExists(String group) {
		return userService.existsGroup(group);
	}

	@Override
	public boolean isNewUser(UserProfile remoteUser) {
		return false;
	}

	@Override
	public boolean projectDoesNotExist(String intendedProject) {
		// The debug message performs its own getByKey lookup, so each call queries the project
		// service twice.
		logger.debug("Check if Bitbucket license counter for project key:" + intendedProject +
				":projectService.getByKey(key):" + projectService.getByKey(intendedProject));
		return projectService.getByKey(intendedProject) == null;
	}

	@Override
	public boolean doesUserHasBrowsePermissionOnProject(String projectKey) {
		return false;
	}

	@Override
	public boolean isUserInProjectRole(UserProfile remoteUser, String targetedProjectRoles, String projectKey) {
		return false;
	}

	@Override
	public String getCurrentUserKey() {
		// An anonymous request has no remote user key and yields the empty string.
		final UserKey userKey = salUserManager.getRemoteUserKey();
		if(userKey != null) {
			return userKey.getStringValue();
		}
		return "";
	}

	@Override
	public void sendEmail(final Notification theNotification, final String toUserKey, final String exportedFilePath) {
		// The key must resolve to a profile, since its full name and username are read without a
		// null check.
		final UserProfile user = salUserManager.getUserProfile((new UserKey(toUserKey)));
		final Map<String, Object> context = new WeakHashMap<String, Object>();
		context.put("firstname", user.getFullName());
		context.put("reportName", theNotification.getTitle());
		context.put("exportedFilePath", exportedFilePath);

		// Build and submit the mails
		final Iterable<MailMessage> messages = soyMailBuilder.build(new SoyMailMessageRequest.Builder()
						.context(context)
						.cssModuleKey(getPluginKey() + ":atl-announcements-resources")
						.messageEffector(null)
						.recipients(Collections.singleton(userService.getUserByName(user.getUsername())))
						.soyTemplateModuleKey(getPluginKey() + ":atl-announcements-resources")
						.soyTemplateName("norsabex.announcer.soy.email.body")
						.subjectKey(new I18nKey("norsabex.announcer.admin.report.mail.subject", getApplicationType(), theNotification.getTitle()))
						.build()
		);
		// Each message built from the request is submitted to the mail service on its own.
		messages.forEach(mailService::submit);
	}

	@Override
	public void scheduleAnnouncerReportJob(int notificationId) {
	}

	@Override
	public boolean displayNotification(NotificationCacheEntry notification, String projKey) {
		// todo - implement me
		return false;
	}

	@Override
	public List<String> getAllGroups(final String user) {
		// An empty prefix matches every group name, and at most 100000 names are read from index
		// 0.
		final Iterable<String> groupNames = salUserManager.findGroupNamesByPrefix("", 0, 100000);
		final List<String> groups = new ArrayList<String>();
		for (final String group : groupNames) {
			groups.add(group);
		}
		return groups;
	}

	@Override
	public boolean isUserExists(final String username) {
		// A user counts as existing when SAL returns a profile for the username.
		return salUserManager.getUserProfile(username) != null;
	}

}
