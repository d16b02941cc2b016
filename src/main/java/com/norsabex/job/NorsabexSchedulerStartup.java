/*
 * Delays job setup until three separate signals have all been recorded in a shared set: the Spring
 * afterPropertiesSet callback, a PluginEnabledEvent for a plugin whose key starts with the
 * announcer prefix, and the SAL onStart callback. Only the signal that completes the set does the
 * work. That work registers the job handlers and the report job runner, asks NorsabexJobScheduler
 * to schedule its jobs, and schedules again every announcement that has a custom recurrence.
 * destroy() undoes this by stopping the jobs first, then dropping the handlers and the runner.
 */
package com.norsabex.job;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class NorsabexSchedulerStartup implements LifecycleAware, InitializingBean, DisposableBean
{
    private final EventPublisher eventPublisher;

    private final CompatibilityPluginScheduler compatibilityPluginScheduler;

    private final NorsabexJobScheduler norsabexJobScheduler;

    private final ActiveObjects activeObjects;

    private final TemporalAnnouncementActivationJobHandler temporalAnnouncementActivationJobHandler;

    private final AnonUserCleanJobHandler anonUserCleanJobHandler;

    private final StatuspageJobHandler statusPageJobHandler;

    private final AnnouncerReportJobRunner announcerReportJobRunner;

    private final SchedulerService schedulerService;
    
    private final NotificationService notificationService;

    private final RecurringAnnouncementScheduler recurringAnnouncementScheduler;

    private final Logger logger = LoggerFactory.getLogger(NorsabexSchedulerStartup.class);

    /**
     * Holds the signals seen so far, and is only read or changed inside the synchronized
     * isLifecycleReady.
     */
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    public NorsabexSchedulerStartup(EventPublisher eventPublisher,
            CompatibilityPluginScheduler compatibilityPluginScheduler,
            NorsabexJobScheduler norsabexJobScheduler, ActiveObjects activeObjects,
            TemporalAnnouncementActivationJobHandler temporalAnnouncementActivationJobHandler,
            AnonUserCleanJobHandler anonUserCleanJobHandler, StatuspageJobHandler statusPageJobHandler,
            AnnouncerReportJobRunner announcerReportJobRunner,
            SchedulerService schedulerService, NotificationService notificationService,
            RecurringAnnouncementScheduler recurringAnnouncementScheduler)
    {
        this.eventPublisher = eventPublisher;
        this.compatibilityPluginScheduler = compatibilityPluginScheduler;
        this.norsabexJobScheduler = norsabexJobScheduler;
        this.activeObjects = activeObjects;
        this.temporalAnnouncementActivationJobHandler = temporalAnnouncementActivationJobHandler;
        this.anonUserCleanJobHandler = anonUserCleanJobHandler;
        this.statusPageJobHandler = statusPageJobHandler;
        this.schedulerService = schedulerService;
        this.announcerReportJobRunner = announcerReportJobRunner;
        this.notificationService = notificationService;
        this.recurringAnnouncementScheduler = recurringAnnouncementScheduler;
        
    }

    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
        // Jobs are unscheduled before their handlers are unregistered, which reverses the order
        // used at setup.
        norsabexJobScheduler.stop();
        compatibilityPluginScheduler.unregisterJobHandler(TemporalAnnouncementActivationJobHandler.TEMPORAL_ANNOUNCEMENT_ACTIVATION_KEY);
        compatibilityPluginScheduler.unregisterJobHandler(AnonUserCleanJobHandler.CLEAN_UP_JOB);
        compatibilityPluginScheduler.unregisterJobHandler(StatuspageJobHandler.STATUS_PAGE_JOB);
        // The report runner is held by SchedulerService rather than by the compatibility
        // scheduler, so it is removed there.
        schedulerService.unregisterJobRunner(AnnouncerReportJobRunner.ANNOUNCER_JOB);
        
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Registering here lets onPluginEnabled receive events, and onLifecycleEvent unregisters
        // again once all signals are in.
        eventPublisher.register(this);
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onStart()
    {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    enum LifecycleEvent
    {
        /**
         * Readiness compares the set's size to values().length, so any constant added here becomes
         * another signal that must arrive before setup runs.
         */
        AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START;

    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event)
    {
        // Only enable events for keys with this prefix count, and the key returned by
        // BambooLicenseCounter.getPluginKey() matches it.
        if (event.getPlugin().getKey().startsWith("com.norsabex.atl-announcer-"))
        onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
    }

    // True once every lifecycle event has been seen, and only for the call that completes the set
    private synchronized boolean isLifecycleReady(LifecycleEvent event)
    {
        // For example, AFTER_PROPERTIES_SET makes the size 1 and LIFECYCLE_AWARE_ON_START makes it
        // 2. PLUGIN_ENABLED then makes it 3, which equals values().length and returns true. A
        // repeated PLUGIN_ENABLED afterwards fails add() and returns false, so the setup runs
        // once.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    private void onLifecycleEvent(LifecycleEvent event)
    {
        if (isLifecycleReady(event))
        {
            // No further enable events are needed once setup starts.
            eventPublisher.unregister(this);

            try{


                // Handlers are registered before reschedule() so each job key already has its
                // handler when its job is scheduled.
                compatibilityPluginScheduler.registerJobHandler(TemporalAnnouncementActivationJobHandler.TEMPORAL_ANNOUNCEMENT_ACTIVATION_KEY,
                        temporalAnnouncementActivationJobHandler);
                compatibilityPluginScheduler.registerJobHandler(AnonUserCleanJobHandler.CLEAN_UP_JOB, anonUserCleanJobHandler);

                compatibilityPluginScheduler.registerJobHandler(StatuspageJobHandler.STATUS_PAGE_JOB, statusPageJobHandler);
                schedulerService.registerJobRunner(AnnouncerReportJobRunner.ANNOUNCER_JOB, announcerReportJobRunner);

                
                norsabexJobScheduler.reschedule();

                // The recurring reset jobs' runners live in memory only: schedule them again from the stored
                // recurrence, as saving the announcement does.
                for (Notification notification : notificationService.getAllNotifications()) {
                    if (notification.getCustomRecurrenceOption()) {
                        recurringAnnouncementScheduler.schedule(AnnouncerHelper.generateCronExpression(notification,
                                notification.getStartDate().getTime()), notification);
                    }
                }

            } catch (Exception ex){

                // Any failure, such as a bad polling frequency in reschedule() or a failing
                // recurrence, skips the remaining steps. Because the signal set is already full
                // and the listener has been removed, no later signal retries the setup.
                logger.error("Error encountered while registering items", ex);
            }

        }
    }

    private void initActiveObjects()
    {
        activeObjects.flushAll();
    }

}
