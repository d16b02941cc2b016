/*
 * Admin-only endpoint for the status page connection settings: a POST validates the polling
 * frequency, stores base URL, API token, frequency, application type and announcement prefix as
 * one Properties value in plugin settings, then reschedules polling, and a GET returns those
 * stored values as JSON. On Confluence, recognised by the license counter's type, the existing job
 * trigger gets a new cron string; elsewhere a clustered job is scheduled through the compatibility
 * scheduler. Both handlers return an empty response to callers who are not admins.
 */
package com.norsabex.servlets.statuspage;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.spring.container.ContainerManager;
import com.google.gson.JsonObject;
import com.norsabex.AnnouncerHelper;
import com.norsabex.job.StatuspageJobHandler;
import com.norsabex.licensecounters.ConfluenceLicenseCounter;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.ReflectionHelper;
import com.norsabex.services.statuspage.StatusPageCron;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ALL")
public class TokenConfigServlet extends HttpServlet {
	private static final long serialVersionUID = 1143970687556917286L;
	/**
	 * Settings scoped to PLUGIN_TOKEN_CONFIG; the whole configuration lives in them under the
	 * single key TOKEN_CONFIG, which doPost writes and doGet reads.
	 */
	private final PluginSettings pluginSettings;
	public static final String TOKEN_CONFIG = "com.norsabex.atl-announcer:atl-announcer:token-config";
	public static final String PLUGIN_TOKEN_CONFIG = "com.norsabex.atl-announcer:atl-announcer";
	public static final String BASE_URL = "baseUrl";
	public static final String API_TOKEN = "apiToken";
	public static final String POLLING_FREQ = "pollingFreq";
	public static final String ANNOUNCEMENT_PREFIX = "announcementPrefix";
	public static final String APPLICATION_TYPE = "applicationType";
	private final LicenseCounter counter;
	private final CompatibilityPluginScheduler pluginScheduler;
	private final UserManager userManager;
	private final String STATUSPAGE_URL = "https://api.statuspage.io";
	private final String DEFAULT_STATUSPAGE_URI = "/v1/pages/";

	public TokenConfigServlet(PluginSettingsFactory pluginSettingsFactory, WebSudoManager webSudoManager, CompatibilityPluginScheduler pluginScheduler, LicenseCounter counter, UserManager userManager) {
		this.pluginSettings = pluginSettingsFactory.createSettingsForKey(PLUGIN_TOKEN_CONFIG);
		this.pluginScheduler = pluginScheduler;
		this.counter = counter;
		this.userManager = userManager;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// A caller who is not an admin gets no error status and no body, and nothing is saved or
		// rescheduled.
		if (!AnnouncerHelper.isAdminUser(userManager)) {
			return;
		}

		// The base URL is normalised before it is stored, so a blank or foreign value is replaced
		// by the default API root.
		String baseUrl = getStatuspageUrl(req.getParameter(BASE_URL));
		String apiToken = req.getParameter(API_TOKEN);
		String pollingFreq = req.getParameter(POLLING_FREQ);
		// The frequency is checked before anything is saved: a blank or non-numeric one is refused.
		int pollingMinutes;
		try {
			pollingMinutes = Integer.parseInt(pollingFreq);
		} catch (NumberFormatException e) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The polling frequency must be a number of minutes.");
			return;
		}
		String announcementPrefix = req.getParameter(ANNOUNCEMENT_PREFIX);
		Properties map = new Properties();
		map.put(BASE_URL, baseUrl);
		map.put(API_TOKEN, apiToken);
		map.put(POLLING_FREQ, pollingFreq);
		map.put(APPLICATION_TYPE, counter.getApplicationType());
		map.put(ANNOUNCEMENT_PREFIX, announcementPrefix);
		// Saving comes before any schedule change, so a failure while rescheduling still leaves
		// the new settings stored.
		pluginSettings.put(TOKEN_CONFIG, map);

		ScheduledJobManager manager = null;
		if (counter instanceof ConfluenceLicenseCounter) {
			// If the container lookup does not return a ScheduledJobManager, manager stays null
			// and is passed on as it is.
			Object scheduledJobManagerObject = ContainerManager.getComponent("scheduledJobManager");
			if (scheduledJobManagerObject instanceof ScheduledJobManager) {
				manager = (ScheduledJobManager) scheduledJobManagerObject;
			}

			// Confluence keeps its existing trigger job id and only swaps the cron expression,
			// which is built from the raw frequency string.
			String cronString = StatusPageCron.cronString(pollingFreq);
			ReflectionHelper.updateSchedule(manager, JobId.of("status-page-Confluence-trigger"), cronString);
		} else {
			// Invoke the scheduler
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 1);
			// pollingFreq is minutes, so "5" gives 5 * 60 * 1000 = 300000 ms between runs, with
			// the first run one minute from now.
			pluginScheduler.scheduleClusteredJob("STATUS_PAGE : ", StatuspageJobHandler.STATUS_PAGE_JOB, cal.getTime(), (pollingMinutes * 60 * 1000));
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (!AnnouncerHelper.isAdminUser(userManager)) {
			return;
		}
		Properties map = null;
		JsonObject json = new JsonObject();
		// With nothing saved yet, an empty Properties is used, so every field in the response is
		// JSON null and the request does not fail.
		map = (Properties) pluginSettings.get(TOKEN_CONFIG);
		if (map == null) {
			map = new Properties();
		}
		json.addProperty("baseUrl", map.getProperty(BASE_URL));
		json.addProperty("apiToken", map.getProperty(API_TOKEN));
		json.addProperty("pollingFreq", map.getProperty(POLLING_FREQ));
		json.addProperty("applicationType", map.getProperty(APPLICATION_TYPE));
		json.addProperty("announcementPrefix", map.getProperty(ANNOUNCEMENT_PREFIX));
		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		PrintWriter out = res.getWriter();
		out.print(json.toString());
	}

	/**
	 * A value whose lower-cased form starts with STATUSPAGE_URL is returned unchanged, with its
	 * original case and path; a blank value, or one pointing anywhere else, becomes STATUSPAGE_URL
	 * followed by DEFAULT_STATUSPAGE_URI.
	 */
	private String getStatuspageUrl(String baseUrl) {
		if (StringUtils.isNoneBlank(baseUrl) && baseUrl.toLowerCase().startsWith(STATUSPAGE_URL)) {
			return baseUrl;
		} else {
			return STATUSPAGE_URL + DEFAULT_STATUSPAGE_URI;
		}
	}
}
