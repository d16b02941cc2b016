/*
 * Answers the host-product queries of the license counter interface by delegating to Stash and SAL
 * services injected through the constructor. It counts licensed users, merges users granted the
 * license directly and through groups, maps request paths to existing project keys, and checks
 * project-admin rights behind a plugin setting. It also reads and compares XSRF tokens, builds
 * current-user data and renders then submits report emails. No state changes after construction,
 * so calls need no order. Several methods return fixed null, false or empty results, which callers
 * must handle.
 */
package com.norsabex.licensecounters;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.stash.avatar.AvatarRequest;
import com.atlassian.stash.avatar.AvatarService;
import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.license.LicenseService;
import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.request.RequestManager;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionService;
import com.atlassian.stash.user.PermissionValidationService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.ao.Notification;
import com.norsabex.cache.NotificationCacheEntry;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StashLicenseCounter implements LicenseCounter
{
	private final Logger logger = LoggerFactory.getLogger(StashLicenseCounter.class);
	
	private final LicenseService licenseService;
	private final AvatarService avatarService;
	private final UserService userService;
	private final PermissionService permissionService;
	private final PermissionValidationService permissionValidationService;
	private final ProjectService projectService;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final XsrfTokenAccessor xsrfTokenAccessor;
	private final RequestManager requestManager;
	private final UserManager salUserManager;
    private final ApplicationProperties applicationProperties;
	private final MailService mailService;
	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18nResolver;

	/**
	 * Constructs a new StashLicenseCounter
	 * @param licenseService The licenseService
	 */
	public StashLicenseCounter(LicenseService licenseService,AvatarService avatarService,UserService userService,PermissionService permissionService,ProjectService projectService,PermissionValidationService permissionValidationService,PluginSettingsFactory pluginSettingsFactory,XsrfTokenAccessor xsrfTokenAccessor,RequestManager requestManager,UserManager salUserManager,ApplicationProperties applicationProperties,MailService mailService,TemplateRenderer templateRenderer,I18nResolver i18nResolver)
	{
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
        this.applicationProperties = applicationProperties;
		this.mailService = mailService;
		this.templateRenderer = templateRenderer;
		this.i18nResolver = i18nResolver;
	}
	
	@Override
	public int getNumberOfUsers()
	{
		return licenseService.getLicensedUsersCount();
	}

	@Override
	public String getApplicationType()
	{
		return "STASH";
	}

	@Override
	public String getAvatarURL(String username)
	{
		// The avatar is requested at size 45, and the person is looked up by user name rather than
		// by user key.
		AvatarRequest avatarRequest = new AvatarRequest(false,45);
		return avatarService.getUrlForPerson(userService.getUserByName(username),avatarRequest);
	}

	@Override
	public Map<String, String> getActiveUsers()
	{
		// One request for entries 0 to 99999 serves both the direct-grant query and every
		// group-member query, so only that first page of each result is read. Because names are
		// the map keys, a user granted directly and also through a group appears once: alice
		// direct and in group devs gives the single entry alice to alice.
		PageRequest pageRequest = new PageRequestImpl(0, 100000);
		Map<String,String> userMap = new HashMap<String,String>();
		
		Page<? extends StashUser> users = permissionService.getGrantedUsers(Permission.LICENSED_USER, pageRequest);
		for(StashUser stashUser : users.getValues())
		{
			userMap.put(stashUser.getName(), stashUser.getName());
		}
		
		// Groups holding the licensed-user permission are expanded into their members, which are
		// merged into the same map as the direct grants.
		Page<String> groups = permissionService.getGrantedGroups(Permission.LICENSED_USER, pageRequest);
		for(String groupName : groups.getValues())
		{
			users = userService.findUsersByGroup(groupName, pageRequest);
			for(StashUser stashUser : users.getValues())
			{
				userMap.put(stashUser.getName(), stashUser.getName());
			}
		}
		
		return userMap;
	}

	@Override
	public Map<String, String> getAllProjects(String username)
	{
		Map<String,String> retMap = new HashMap<String,String>();
		// The username argument is not used. Each key is fetched separately, so listing N projects
		// costs N extra lookups to get the names.
		Iterable<String> allKeys = projectService.findAllKeys();
		for(String k : allKeys)
		{
			Project project = projectService.getByKey(k);
			retMap.put(k, project.getName());
		}
		return retMap;
	}

	@Override
	public String getProjectKey(Object obj)
	{
		// The argument must be an HttpServletRequest or the cast throws. For context path /stash
		// and URI /stash/projects/ABC/repos/x, the remainder is ABC/repos/x, and the key is ABC.
		HttpServletRequest request = (HttpServletRequest)obj;
		if(request.getRequestURI() == null || request.getRequestURI().isEmpty())
		{
			return null;
		}
		
		String projectKey = null;
		String mvcStartPath = request.getContextPath()+"/mvc/projects/";
		String nonmvcStartPath = request.getContextPath()+"/projects/";
		String manipulationPath = null;
		if(request.getRequestURI().startsWith(mvcStartPath))
		{
			manipulationPath = request.getRequestURI().substring(mvcStartPath.length());
		}
		else if(request.getRequestURI().startsWith(nonmvcStartPath))
		{
			manipulationPath = request.getRequestURI().substring(nonmvcStartPath.length());
		}
		else
		{
			return null;
		}
		logger.debug("Manip path: "+manipulationPath);
		// A URI that ends right after the projects prefix leaves an empty remainder, which yields
		// null.
		if(!manipulationPath.isEmpty())
		{
			if(manipulationPath.contains("/"))
			{
				projectKey = manipulationPath.substring(0,manipulationPath.indexOf("/"));
			}
			else
			{
				projectKey = manipulationPath;
			}
			logger.debug("projectKey: "+projectKey);
			// A key is returned only if the project exists. Any lookup exception, such as a failed
			// permission check, is logged at debug level and turned into null.
			try
			{
				Project project = projectService.getByKey(projectKey);
				if(project == null)
				{
					return null;
				}
				return projectKey;
			}
			catch(Exception e)
			{
				logger.debug("Error accessing project: "+e.getMessage());
				return null;
			}
		}
		
		return null;
	}

	@Override
	public HttpServletResponse getResponseObject()
	{
		return (HttpServletResponse)requestManager.getRequestContext().getRawResponse();
	}

	@Override
	public HttpServletRequest getRequestObject()
	{
		return (HttpServletRequest)requestManager.getRequestContext().getRawRequest();
	}

	@Override
	public String getProjectString(String targetedProjectString)
	{
		return null;
	}

	@Override
	public String getProductContainerName()
	{
		return "project";
	}

	@Override
	public int getNumUsersInGroup(String targetGroupName)
	{
		// Only the first page of up to 1048576 members is fetched, so the count cannot exceed that
		// page size. The page is counted by iterating because only its values are used.
		PageRequest pageRequest = new PageRequestImpl(0, 1048576);
		int c = 0;
		Page<? extends StashUser> users = userService.findUsersByGroup(targetGroupName, pageRequest);
		for(StashUser user : users.getValues())
		{
			c++;
		}
		return c;
	}

	@Override
	public List<String> getUserNamesInGroup(String targetGroupName)
	{
		List<String> list = new ArrayList<String>();
		PageRequest pageRequest = new PageRequestImpl(0, 1048576);
		Page<? extends StashUser> users = userService.findUsersByGroup(targetGroupName, pageRequest);
		for(StashUser user : users.getValues())
		{
			list.add(user.getName());
		}
		return list;
	}

	@Override
	public boolean currentUserCanEdit(String projectKey)
	{
		// The global setting acts as an on switch for project editing. When it is absent it is
		// treated as "false", and any stored value other than exactly "false" enables the check.
		String enabledProjectConfig = (String)pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
		if(enabledProjectConfig == null)
		{
			enabledProjectConfig = "false";
		}
		if(enabledProjectConfig.equals("false"))
		{
			return false;
		}
		Project project = projectService.getByKey(projectKey);
		if(project == null)
		{
			return false;
		}
		try
		{
			// The validation signals a denial by throwing AuthorisationException rather than by
			// returning a value, so success is taken as the absence of that exception.
			permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
			return true;
		}
		catch(AuthorisationException e)
		{
			return false;
		}
	}
	
	@Override
	public String getXsrfToken(HttpServletRequest request,HttpServletResponse response)
	{
		// The true flag lets the accessor create a token when the request does not carry one yet.
		return xsrfTokenAccessor.getXsrfToken(request,response, true);
	}
	
	@Override
	public boolean validateXsrfToken(HttpServletRequest request,String token)
	{
		// A null or empty submitted token is rejected outright, so a blank form value never
		// passes.
		if(token == null || token.isEmpty())
		{
			return false;
		}
		// With create set to false, no response is needed and nothing new is issued; only the
		// existing token is read for the comparison.
		String requestToken = xsrfTokenAccessor.getXsrfToken(request, null, false);
		return token.equals(requestToken);
	}
	
	@Override
	public Map<String, String> getVarData()
	{
		// Anonymous defaults are filled first, so the three keys are always present even when no
		// user is logged in.
		Map<String,String> data = new HashMap<String, String>();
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
	
	@Override
	public String getPluginKey()
	{
		return "com.norsabex.atl-announcer-stash";
	}
	
	@Override
	public boolean isGroupExists(String targetGroup)
	{
		return userService.existsGroup(targetGroup);
	}

	@Override
	public List<String> getAllGroups(String username)
	{
		// The empty prefix matches every group, up to the first 100000.
		List<String> groups = new ArrayList<String>();
		for(String group : salUserManager.findGroupNamesByPrefix("", 0, 100000))
		{
			groups.add(group);
		}
		return groups;
	}

	@Override
	public boolean isNewUser(UserProfile remoteUser)
	{
		return false;
	}

	@Override
	public boolean isUserExists(String targetedUser)
	{
		return salUserManager.getUserProfile(targetedUser) != null;
	}

	@Override
	public JSONObject getGroupsStartingWith(String term,String excludeGroup) throws JSONException
	{
		// Up to 20 groups starting with term; the one equal to excludeGroup (ignoring
		// case) is left out and not counted in the total.
		List<String> groupNames = new ArrayList<String>();
		int total = 0;
		// excludeGroup must not be null, because equalsIgnoreCase is called on it. The reported
		// total always equals the size of the list.
		for(String group : salUserManager.findGroupNamesByPrefix(term, 0, 20))
		{
			if(!excludeGroup.equalsIgnoreCase(group))
			{
				groupNames.add(group);
				total++;
			}
		}
		JSONObject groupsContainer = new JSONObject();
		groupsContainer.put("groups", groupNames);
		groupsContainer.put("total", total);
		return groupsContainer;
	}

	@Override
	public String parseDate(Date theDate)
	{
		return null;
	}

	@Override
	public JSONObject getProjectsStartingWith(String term,String excludeProject) throws JSONException
	{
		return null;
	}
	
	@Override
	public boolean projectDoesNotExist(String targetedProject)
	{
		return projectService.getByKey(targetedProject) == null;
	}

	@Override
	public boolean doesUserHasBrowsePermissionOnProject(String projectKey)
	{
		return false;
	}

	@Override
	public boolean isProjInCategory(String[] projCategories,String projKey)
	{
		return false;
	}

	@Override
	public JSONObject getCategoriesStartingWith(String terms,String excludedCategory) throws JSONException
	{
		return null;
	}
	
	@Override
	public JSONObject getProjectRolesStartingWith(String terms,String excludedProjectRole) throws JSONException
	{
		return null;
	}

	@Override
	public boolean isUserInProjectRole(UserProfile currentUser,String targetedProjectRoles,String projectKey)
	{
		return false;
	}
	
	@Override
	public List<String> getAllProjectRoles()
	{
		return null;
	}

	@Override
	public List<String> getAllCategories()
	{
		return null;
	}

	@Override
	public boolean areFlagsSupported()
	{
        // Flags are decided from the product version string: 2.x gives false; 3.9, 3.10 and 3.11
        // give true; other 3.x versions give false; and every other version gives true. For
        // example, 3.10.2 gives true, 3.8.1 gives false and 4.0 gives true.
        String version = applicationProperties.getVersion();
        if(version.startsWith("2."))
        {
            return false;
        }
        if(version.startsWith("3."))
        {
            if(version.startsWith("3.11") || version.startsWith("3.10") || version.startsWith("3.9"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
		return true;
	}

	@Override
	public void sendEmail(Notification theNotification,String toUserKey,String exportedFilePath)
	{
		// toUserKey is a user key, not a user name. The profile it resolves supplies both the
		// greeting name and the recipient address.
		UserProfile user = salUserManager.getUserProfile(new UserKey(toUserKey));
		Map<String,Object> context = new HashMap<String,Object>();
		context.put("firstname", user.getFullName());
		context.put("reportName", theNotification.getTitle());
		context.put("exportedFilePath", exportedFilePath);
		StringWriter body = new StringWriter();
		try
		{
			// The Velocity template receives firstname, reportName and exportedFilePath. If
			// rendering fails, the error is logged and no mail is submitted.
			templateRenderer.render("templates/activity-report-email-body.vm", context, body);
		}
		catch(IOException e)
		{
			logger.error("Unable to send email: " + e.getMessage());
			return;
		}
		// The subject is resolved from the message key, with the application type and the
		// notification title passed as its arguments.
		mailService.submit(new MailMessage.Builder().to(user.getEmail())
				.subject(i18nResolver.getText("norsabex.announcer.admin.report.mail.subject", getApplicationType(), theNotification.getTitle()))
				.text(body.toString()).build());
	}

	@Override
	public void scheduleAnnouncerReportJob(int notificationId)
	{
		
	}

	@Override
	public String getCurrentUserKey()
	{
		// When no user is logged in, an empty string is returned instead of null.
		UserKey userKey = salUserManager.getRemoteUserKey();
		return userKey != null ? userKey.getStringValue() : "";
	}

    @Override
    public boolean displayNotification(NotificationCacheEntry notice,String projectKey)
    {
        return false;
    }

    @Override
    public String getSkippedPaths()
    {
        // Several URL path fragments are joined with the | character into one string.
        return "/scm/|/plugins/servlet/upm|/plugins/servlet/norsabex/admin/notifications|/admin/backups|/mvc/maintenance|/unavailable|/rest/keys";
    }

}
