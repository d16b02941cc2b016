/*
 * Gathers stateless helpers for the announcement code: user targeting and the group and admin
 * checks through SAL's UserManager, HTML cleaning driven by the stored whitelist, placeholder
 * substitution, the anonymous-visitor cookie, Active Objects paging queries, and the Quartz cron
 * that resets acknowledgements. Only constants and the logger are shared between calls, so each
 * method reads settings, the request or the user afresh. The two-argument getAnonymousId builds on
 * the one-argument form and on setCookie. generateCronExpression hands every-N schedules to
 * stepThrough.
 */
package com.norsabex;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.ao.Notification;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.NotificationBean;
import com.norsabex.services.GlobalConfigurationServiceImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the servlets, REST resources, panels and services.
 */
public final class AnnouncerHelper {

    private static final Logger logger = LoggerFactory.getLogger(AnnouncerHelper.class);

    /**
     * The cookie that carries an anonymous visitor's id. It is kept for ten years, so a visitor
     * keeps the same acknowledgements across visits.
     */
    private static final String ANONYMOUS_COOKIE_NAME = "com.norsabex.anonymous";
    /**
     * Gives 315,360,000 seconds (10 × 365 × 86,400), with leap days ignored; this still fits the
     * int that Cookie.setMaxAge takes, whose limit is about 2.1 billion.
     */
    private static final int ANONYMOUS_COOKIE_MAX_AGE = 10 * 365 * 24 * 3600;

    /**
     * Private so the class, which has only static members, is never instantiated.
     */
    private AnnouncerHelper() {
    }

    /**
     * targetUser has the form "userKey:username,userKey2:username2", as
     * NotificationEndPoint.formatTargetedUser writes it. The user is targeted when its key or its
     * name appears in one of the entries. A null user or a blank list gives false.
     */
    public static boolean isUserInTargetList(UserProfile user, String targetUser) {
        // Checked first because the loop below would otherwise dereference the user and split a
        // null string.
        if (user == null || StringUtils.isBlank(targetUser)) {
            return false;
        }
        // A profile without a key leaves userKey null, which no entry can equal, so only the
        // username can match then.
        String userKey = user.getUserKey() != null ? user.getUserKey().getStringValue() : null;
        String username = user.getUsername();
        for (String entry : targetUser.split(",")) {
            // The limit of 2 keeps any further colons inside the name part. An entry without a
            // colon yields one part, which is compared with the key only. Example: with "k1:alice,
            // k2:bob" a user named bob matches on the second entry, because " k2" and "bob" are
            // trimmed first.
            String[] parts = entry.split(":", 2);
            if (StringUtils.equals(parts[0].trim(), userKey)) {
                return true;
            }
            if (parts.length > 1 && StringUtils.equals(parts[1].trim(), username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the remote user belongs to the group. Group names come from a comma-separated list
     * and may carry spaces around them, so the name is trimmed. Anonymous users and blank groups
     * give false.
     */
    public static boolean isUserInGroup(UserManager userManager, String group) {
        UserProfile user = userManager.getRemoteUser();
        if (user == null || StringUtils.isBlank(group)) {
            return false;
        }
        return userManager.isUserInGroup(user.getUserKey(), group.trim());
    }

    /**
     * Whether the remote user is an administrator. Anonymous users give false.
     */
    public static boolean isAdminUser(UserManager userManager) {
        UserKey userKey = userManager.getRemoteUserKey();
        return userKey != null && userManager.isAdmin(userKey);
    }

    /**
     * Removes every tag and attribute that the HTML whitelist setting does not allow. The setting
     * has one "tags=a, b, ..." line and one "tag.attributes=x, y" line per tag that keeps
     * attributes; attributes of tags missing from the tags line are ignored. Null html is returned
     * as it is.
     */
    public static String getContentWithWhitelistedTagsOnly(PluginSettingsFactory pluginSettingsFactory, String html) {
        if (html == null) {
            return null;
        }
        // A new configuration service is built from the factory on every call, so this method
        // holds no copy of the setting.
        String whitelist = new GlobalConfigurationServiceImpl(pluginSettingsFactory).getValidHTMLTagsAndAttributes();

        // Every line is parsed before the safelist is built, so a tag's attributes line may come
        // before or after the tags line.
        Set<String> tags = new LinkedHashSet<>();
        Map<String, String[]> attributes = new HashMap<>();
        // Handles both Unix and Windows line endings. Lines without '=' are skipped, and so are
        // keys that are neither "tags" nor end in ".attributes".
        for (String line : whitelist.split("\\r?\\n")) {
            int separator = line.indexOf('=');
            if (separator < 0) {
                continue;
            }
            // Keys and values are lower-cased, so "B.Attributes=Title" applies to tag b and
            // attribute title. StringUtils.split drops empty items, so "a,,b" yields a and b.
            String key = line.substring(0, separator).trim().toLowerCase();
            String[] values = StringUtils.stripAll(StringUtils.split(line.substring(separator + 1).toLowerCase(), ','));
            if (key.equals("tags")) {
                for (String tag : values) {
                    if (StringUtils.isNotBlank(tag)) {
                        tags.add(tag);
                    }
                }
            } else if (key.endsWith(".attributes")) {
                // A second attributes line for the same tag replaces the first rather than adding
                // to it.
                attributes.put(StringUtils.removeEnd(key, ".attributes").trim(), values);
            }
        }

        // Starting from none drops anything not listed. With "tags=b" and "b.attributes=title",
        // the input <b title="x" onclick="y">hi</b><u>!</u> keeps only <b title="x">hi</b>
        // followed by the bare text "!".
        Safelist safelist = Safelist.none();
        for (String tag : tags) {
            safelist.addTags(tag);
            String[] tagAttributes = attributes.get(tag);
            if (tagAttributes != null) {
                for (String attribute : tagAttributes) {
                    if (StringUtils.isNotBlank(attribute)) {
                        safelist.addAttributes(tag, attribute);
                    }
                }
            }
        }
        // Pretty printing is off so the kept content keeps its own line breaks and spacing.
        return Jsoup.clean(html, "", safelist, new Document.OutputSettings().prettyPrint(false));
    }

    /**
     * Replaces the %EMAIL%, %FULL_NAME% and %USER_NAME% placeholders with the current user's
     * values from LicenseCounter.getVarData. A missing value becomes the empty string.
     */
    public static String handleVars(LicenseCounter licenseCounter, String content) {
        // Null content comes back as null without the user data being read.
        if (content == null) {
            return null;
        }
        String result = content;
        // Each placeholder is replaced everywhere it occurs, one variable after another. With
        // USER_NAME=u1, "Hi %USER_NAME% (%USER_NAME%)" becomes "Hi u1 (u1)".
        for (Map.Entry<String, String> entry : licenseCounter.getVarData().entrySet()) {
            // defaultString is needed because StringUtils.replace with a null replacement would
            // return the text unchanged and leave the placeholder in place.
            result = StringUtils.replace(result, "%" + entry.getKey() + "%", StringUtils.defaultString(entry.getValue()));
        }
        return result;
    }

    /**
     * Escapes quotes, backslashes and control characters so the value can sit inside a JavaScript
     * string literal.
     */
    public static String escapeEcmaScript(String value) {
        return StringEscapeUtils.escapeEcmaScript(value);
    }

    /**
     * The anonymous visitor id from the anonymous cookie, or null when the request has none.
     */
    public static String getAnonymousId(HttpServletRequest request) {
        // getCookies returns null, not an empty array, when the request carries no cookies.
        if (request.getCookies() == null) {
            return null;
        }
        for (Cookie cookie : request.getCookies()) {
            // The first matching cookie wins. A cookie with the right name but a blank value
            // counts as absent, so the two-argument form then issues a fresh id.
            if (ANONYMOUS_COOKIE_NAME.equals(cookie.getName()) && StringUtils.isNotBlank(cookie.getValue())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Like getAnonymousId(request), but a visitor without the cookie gets a new random id, which
     * is set as the cookie on the response and returned.
     */
    public static String getAnonymousId(HttpServletRequest request, HttpServletResponse response) {
        String anonymousId = getAnonymousId(request);
        if (anonymousId == null) {
            // A random UUID keeps the ids of different visitors apart without any record on the
            // server.
            anonymousId = UUID.randomUUID().toString();
            String path = request.getContextPath();
            // The context path is empty when the application runs at the root, so "/" is used
            // then. In both cases the cookie covers the whole application.
            setCookie(ANONYMOUS_COOKIE_NAME, anonymousId, ANONYMOUS_COOKIE_MAX_AGE, StringUtils.isEmpty(path) ? "/" : path, request, response);
            logger.debug("New anonymous id " + anonymousId);
        }
        return anonymousId;
    }

    /**
     * Adds the cookie to the response. It is marked secure when the request came over HTTPS.
     * Scripts may read it: the banner's dismiss control copies wit-announce-token into
     * wit-announce-bnr.
     */
    public static void setCookie(String name, String value, int maxAgeSeconds, String path, HttpServletRequest request, HttpServletResponse response) {
        // Must be called before the response is committed, because a container ignores cookies
        // added after the headers have gone out.
        Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(maxAgeSeconds);
        cookie.setPath(path);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    public static String getSupportBarHtml(SupportBarService supportBarService, String applicationType) {
        return supportBarService.getHtml();
    }

    /**
     * Notifications with the given active flag, ordered by id, one page of limit rows from
     * offset. With a project key only project-filtered notifications that target the project are
     * kept; target projects are stored as ":A::B:", so the key is matched as ":KEY:" anywhere in
     * the value. limit and offset must be numbers.
     */
    public static Query prepareQuery(String limit, String offset, String active, String filterProject) {
        // Boolean.parseBoolean yields true only for "true" in any case, so a null or any other
        // value selects the inactive notifications.
        Query query;
        if (StringUtils.isNotBlank(filterProject)) {
            // The three parameters bind in order: the active flag, true for FILTER_PROJECT, and
            // the pattern. BETA gives "%:BETA:%", which matches ":ALPHA::BETA:" but not ":BETAX:".
            query = Query.select().where("ACTIVE = ? AND FILTER_PROJECT = ? AND TARGET_PROJECT LIKE ?",
                    Boolean.parseBoolean(active), true, "%:" + filterProject + ":%");
        } else {
            query = Query.select().where("ACTIVE = ?", Boolean.parseBoolean(active));
        }
        // Ordering by ID keeps the pages stable: limit 2 with offset 2 returns the third and
        // fourth rows. A blank or non-numeric limit or offset makes Integer.parseInt throw
        // NumberFormatException to the caller.
        return query.order("ID ASC").limit(Integer.parseInt(limit)).offset(Integer.parseInt(offset));
    }

    public static List<NotificationBean> getAllNotifications(List<Notification> notifications) {
        // Keeps the order of the given list; an empty list gives an empty list.
        List<NotificationBean> notificationBeans = new ArrayList<>();
        for (Notification notification : notifications) {
            notificationBeans.add(new NotificationBean(notification));
        }
        return notificationBeans;
    }

    /**
     * Builds the Quartz cron ("sec min hour day-of-month month day-of-week") that fires whenever
     * the notification's acknowledgements must be reset. Hour and minute are those of
     * startTimeMillis in the server's time zone, or of weeklyStartTime for the selected-weekdays
     * form. The forms are checked in the order NotificationService.handleNotificationStatus uses:
     * <ul>
     * <li>recurring "weekly": on dayOfWeek (Monday=1 .. Sunday=7), e.g. "0 30 9 ? * 2";</li>
     * <li>recurring "monthly": on dayOfMonth, e.g. "0 30 9 15 * ?";</li>
     * <li>recurring "lastDayOfMonth": on days 28-31, "0 30 9 28-31 * ?"; the job runner resets
     * only on the month's real last day;</li>
     * <li>running every N days, weeks or months, counted from the start date;</li>
     * <li>selected weekdays ("#"-joined, Sunday=1 .. Saturday=7), e.g. "0 0 8 ? * 2,4,6".</li>
     * </ul>
     * Anything else resets daily.
     */
    public static String generateCronExpression(Notification notification, long startTimeMillis) {
        // Calendar.getInstance uses the default time zone, so hour and minute are the server's
        // local clock time at the start.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startTimeMillis);
        int hour = start.get(Calendar.HOUR_OF_DAY);
        int minute = start.get(Calendar.MINUTE);
        // These defaults give the daily form "0 m h * * ?". Quartz needs one of day-of-month and
        // day-of-week to be "?", so every branch that sets a weekday also sets the day of month to
        // "?".
        String dayOfMonth = "*";
        String month = "*";
        String dayOfWeek = "?";

        // A recurring notification whose type is none of the three below keeps the daily defaults.
        if (notification.getRecurringTypeOption()) {
            String recurringType = notification.getRecurringType();
            if (StringUtils.equalsIgnoreCase(recurringType, "weekly")) {
                dayOfMonth = "?";
                // Stored Monday=1 .. Sunday=7 (or 0); cron counts Sunday=1 .. Saturday=7.
                dayOfWeek = String.valueOf(notification.getDayOfWeek() % 7 + 1);
            } else if (StringUtils.equalsIgnoreCase(recurringType, "monthly")) {
                // The stored day is used as it is, so 31 fires only in months that have a 31st
                // day.
                dayOfMonth = String.valueOf(notification.getDayOfMonth());
            } else if (StringUtils.equalsIgnoreCase(recurringType, "lastDayOfMonth")) {
                // RecurringAnnouncementSchedulerImpl recognises this form by the "28-31".
                dayOfMonth = "28-31";
            }
        } else if (notification.getRunningTypeOption()) {
            String runningType = notification.getRunningType();
            int runningFreq = notification.getRunningFreq();
            // The every-N forms are anchored on the start's day of the month. For days, a start on
            // the 20th every 3 days gives stepThrough(20, 3, 31) = "2/3".
            int startDay = start.get(Calendar.DAY_OF_MONTH);
            // For every 2 weeks from the 20th the step is 14, giving "6/14", which fires on the
            // 6th and the 20th and then starts again at the 6th of the next month.
            if (StringUtils.equalsIgnoreCase(runningType, "weeks") && runningFreq == 1) {
                dayOfMonth = "?";
                // Calendar numbers weekdays Sunday=1 .. Saturday=7, like Quartz, so unlike the
                // recurring weekly form no conversion is needed.
                dayOfWeek = String.valueOf(start.get(Calendar.DAY_OF_WEEK));
            } else if (StringUtils.equalsIgnoreCase(runningType, "weeks")) {
                // No cron field counts weeks across months, so every N weeks is approximated by a
                // day-of-month step of 7*N through the start day; it restarts each month.
                dayOfMonth = stepThrough(startDay, 7 * runningFreq, 31);
            } else if (StringUtils.equalsIgnoreCase(runningType, "months")) {
                // Example: a start on 15 March every 2 months gives day "15" and month
                // stepThrough(3, 2, 12) = "1/2", which fires on the 15th of January, March, May
                // and so on.
                dayOfMonth = String.valueOf(startDay);
                month = stepThrough(start.get(Calendar.MONTH) + 1, runningFreq, 12);
            } else {
                // "days": like weeks, a day-of-month step that restarts each month.
                dayOfMonth = stepThrough(startDay, runningFreq, 31);
            }
        } else if (BooleanUtils.isTrue(notification.getRecurringWeeklyType()) && StringUtils.isNotBlank(notification.getSelectedDays())) {
            // The stored days already use the cron numbering, Sunday=1 .. Saturday=7.
            dayOfMonth = "?";
            // "2#4#6" becomes "2,4,6", that is Monday, Wednesday and Friday.
            dayOfWeek = notification.getSelectedDays().replace("#", ",");
            // "08:30" gives hour 8 and minute 30. A missing value, or one without exactly two
            // parts, keeps the hour and minute of startTimeMillis, while a non-numeric part throws
            // NumberFormatException.
            String[] startTime = StringUtils.split(notification.getWeeklyStartTime(), ':');
            if (startTime != null && startTime.length == 2) {
                hour = Integer.parseInt(startTime[0].trim());
                minute = Integer.parseInt(startTime[1].trim());
            }
        }

        // Quartz puts seconds first and minutes before hours, so minute is passed before hour;
        // seconds are always 0.
        String cronExpression = String.format("0 %d %d %s %s %s", minute, hour, dayOfMonth, month, dayOfWeek);
        logger.debug("Cron expression for notification " + notification.getID() + ": " + cronExpression);
        return cronExpression;
    }

    /**
     * A cron step ("first/step") restarts with each larger period, so it starts from the earliest
     * value a whole number of steps before the start value, which keeps the start value on the
     * schedule in every period. A step beyond the field's range (max) can never repeat within a
     * period, so the start value alone is used then.
     */
    private static String stepThrough(int startValue, int step, int max) {
        // A 5-week step is 35, which is beyond 31 days, so a start on the 20th yields just "20".
        if (step > max) {
            return String.valueOf(startValue);
        }
        // (startValue - 1) % step + 1 is the smallest value in 1..step that lands on startValue
        // after whole steps. Start 20 with step 7 gives 6, so "6/7" fires on the 6th, 13th, 20th
        // and 27th.
        return ((startValue - 1) % step + 1) + "/" + step;
    }
}
