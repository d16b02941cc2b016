/*
 * Checks that the plugin's upgrade steps run again when the stored build number is rewound, and
 * that enabling the plugin repairs some null flags even when no upgrade runs, by restarting the
 * host on the same home so stored data survives. The test seeds an announcement with nulled
 * columns and two acknowledgements written straight through ActiveObjects, sets the build back to
 * "0" and restarts. It then checks the filled defaults, the user-key repair and the scheduled
 * weekly job. A second round nulls fields again and restarts with the build left at 5, so only the
 * enable-time repair can act.
 */
package com.norsabex.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.config.JobId;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.ao.NotificationUser;
import host.Host;
import host.HostTest;
import host.scheduler.HostSchedulerService;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.NotificationEndPointTest.in;
import static com.norsabex.rest.ScheduledJobsTest.recurrence;
import static com.norsabex.rest.ScheduledJobsTest.selective;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Upgrade tasks and the plugin-enabled listener, across restarts of the host on one home. */
@Tag("jira")
@Tag("confluence")
class UpgradeAndEnableTest extends HostTest {
    /**
     * Plugin-settings key holding the last upgrade build; every start is expected to leave it at
     * "5", and writing "0" makes all upgrade steps pending again.
     */
    static final String BUILD = "host.upgrade.build";

    /**
     * Replaces the shared static host with a new one on the same product and home, so stored rows
     * and settings persist while services are rebuilt; anything fetched from the old host, such as
     * an ActiveObjects handle, must be fetched again afterwards.
     */
    static void restart() throws Exception {
        host.stop();
        host = new Host(host.product, 0, host.home, null);
        host.start();
    }

    /**
     * Creates the settings object on each call, scoped to the plugin's key, so it always reads
     * through the current host after a restart.
     */
    static PluginSettings settings() {
        return host.get(PluginSettingsFactory.class).createSettingsForKey(host.plugin.key);
    }

    /**
     * Writes an acknowledgement the way older data looks: a user row with only a username and no
     * user key, linked to the announcement with an accept date and a one-second dwell time.
     * Returns the user row's id so the row can be looked up after the upgrade.
     */
    static int acknowledgedBy(ActiveObjects ao, Notification notification, String username) {
        NotificationUser user = ao.create(NotificationUser.class);
        user.setUser(username);
        user.save();
        NotificationToNotificationUser link = ao.create(NotificationToNotificationUser.class);
        link.setNotification(notification);
        link.setNotificationUser(user);
        link.setAcceptDate(new Date());
        link.setDwellTime(1000L);
        link.save();
        return user.getID();
    }

    @Test
    void upgradesRunOnceAndEnablingFixesMissingFlags() throws Exception {
        assertEquals("5", settings().get(BUILD));
        int id = create(entry("Old", ""));
        int weekly = create(entry("Weekly", recurrence(in(1), selective("weekly", "friday"))));
        ActiveObjects ao = host.get(ActiveObjects.class);
        Notification old = ao.get(Notification.class, id);
        // Nulling these columns and then rewinding the build makes the row look as if it predates
        // the upgrades that fill defaults.
        old.setDateRestrict(null);
        old.setTempActive(null);
        old.setRecurringWeeklyType(null);
        old.save();
        int alice = acknowledgedBy(ao, old, "alice");
        int ghost = acknowledgedBy(ao, old, "ghost");
        settings().put(BUILD, "0");

        restart();
        assertEquals("5", settings().get(BUILD));
        ao = host.get(ActiveObjects.class);
        old = ao.get(Notification.class, id);
        assertEquals(false, old.getDateRestrict());
        assertEquals("::", old.getTargetProject());
        assertEquals("", old.getGroupTarget());
        assertEquals(false, old.getTempActive());
        assertEquals(false, old.getRecurringWeeklyType());
        // A username that resolves to an account gets its user key filled; "ghost" resolves to
        // none, so both its user row and its links are deleted.
        assertEquals("JIRAUSER10101", ao.get(NotificationUser.class, alice).getUserKey());
        assertEquals(0, ao.find(NotificationUser.class, "ID = ?", ghost).length);
        assertEquals(0, ao.find(NotificationToNotificationUser.class, "NOTIFICATION_USER_ID = ?", ghost).length);
        // The weekly recurrence must have a scheduled job whose id is the announcement id once the
        // upgrades have run.
        assertNotNull(host.get(HostSchedulerService.class).nextRunTime(JobId.of(String.valueOf(weekly))));

        // Build stays at 5 here, so no upgrade runs: the temp-active flag comes back false while
        // the target project stays null, showing the enable-time repair covers fewer fields than
        // the upgrade.
        old.setTargetProject(null);
        old.setTempActive(null);
        old.save();
        restart();
        old = host.get(ActiveObjects.class).get(Notification.class, id);
        assertNull(old.getTargetProject());
        assertEquals(false, old.getTempActive());
    }
}
