/*
 * Schedules three clustered jobs, each under a fixed job name paired with a handler key: temporal
 * announcement activation, anonymous user clean-up and the status page poll. reschedule() computes
 * start times from the current clock. For the status page job it also reads the interval from
 * stored plugin settings, and it skips that job with a warning when no configuration exists.
 * stop() unschedules the same three names, so the names used in both methods must stay identical.
 */
package com.norsabex.job;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;

import java.util.Calendar;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorsabexJobSchedulerImpl implements NorsabexJobScheduler
{

    Logger logger = LoggerFactory.getLogger(NorsabexJobSchedulerImpl.class);


    private final CompatibilityPluginScheduler pluginScheduler;

    private final PluginSettings pluginSettings;

    public NorsabexJobSchedulerImpl(CompatibilityPluginScheduler pluginScheduler,
            PluginSettingsFactory settingsFactory)
    {
        this.pluginScheduler = pluginScheduler;
        // Settings are scoped to this key, and reschedule() reads its token configuration from
        // this store.
        this.pluginSettings = settingsFactory.createSettingsForKey("com.norsabex.atl-announcer:atl-announcer");
    }

    public void onStart()
    {
        reschedule();
    }

    @Override
    public void reschedule()
    {
        Calendar cal = Calendar.getInstance();
        // The first activation run is five minutes from now, and it repeats every 300000 ms.
        cal.add(Calendar.MINUTE, 5);

        logger.info("Scheduling temporal announcement activation to run every 5 minutes starting at" + cal.getTime());
        pluginScheduler.scheduleClusteredJob("Temporal announcement activation job for id=",
                TemporalAnnouncementActivationJobHandler.TEMPORAL_ANNOUNCEMENT_ACTIVATION_KEY,
                cal.getTime(), 5 * 60 * 1000L);

        // The calendar is advanced again, so the clean-up and status page jobs both first run ten
        // minutes after the call.
        cal.add(Calendar.MINUTE, 5);

        logger.info("Scheduling clean up anonymous usersto run every 15 minutes starting at" + cal.getTime());
        pluginScheduler.scheduleClusteredJob("Anonymous user clean job",
                AnonUserCleanJobHandler.CLEAN_UP_JOB,
                cal.getTime(), 15 * 60 * 1000L);

        logger.info("Scheduling Status page job ");

        Properties props = (Properties) pluginSettings.get("com.norsabex.atl-announcer:atl-announcer:token-config");
        if (props != null)
        {
            // polling frequency is configured in minutes
            int pollingFreq = Integer.parseInt(props.getProperty("pollingFreq"));



            pluginScheduler.scheduleClusteredJob(
                    "STATUS_PAGE : ",  StatuspageJobHandler.STATUS_PAGE_JOB,
                    cal.getTime(), pollingFreq * 60 * 1000 );
        }
        else
        {
            logger.warn("failed to Scheduling Status page job as there is no token configuration");
        }

    }

    @Override
    public void stop()
    {
        pluginScheduler.unscheduleClusteredJob("Temporal announcement activation job for id=");
        pluginScheduler.unscheduleClusteredJob("Anonymous user clean job");
        pluginScheduler.unscheduleClusteredJob("STATUS_PAGE : ");


    }
}
