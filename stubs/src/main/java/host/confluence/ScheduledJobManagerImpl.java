// Stand-in Confluence: the scheduled job manager. Once the plugin has started it runs the plugin's
// <job-config> modules on the host's scheduler service: the runner of the <job> module a config
// names, under the config's key as job id, at its <schedule cron-expression>; a config without a
// schedule runs only when asked to (runNow).
package host.confluence;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import host.Host;
import host.PluginDescriptor;
import host.scheduler.HostSchedulerService;
import org.w3c.dom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduledJobManagerImpl implements ScheduledJobManager, LifecycleAware {
    private final Host host;
    private final HostSchedulerService scheduler;
    /** Job id (the job-config key) to the key of its runner. */
    private final Map<JobId, JobRunnerKey> jobs = new ConcurrentHashMap<>();

    public ScheduledJobManagerImpl(Host host, HostSchedulerService scheduler) {
        this.host = host;
        this.scheduler = scheduler;
    }

    @Override
    public void onStart() {
        for (Element config : host.modules("job-config")) {
            String job = PluginDescriptor.child(config, "job").getAttribute("key");
            for (Element module : host.modules("job")) {
                if (module.getAttribute("key").equals(job)) {
                    try {
                        scheduler.registerJobRunner(JobRunnerKey.of(job), (JobRunner) host.create(Class.forName(module.getAttribute("class"))));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            JobId id = JobId.of(config.getAttribute("key"));
            jobs.put(id, JobRunnerKey.of(job));
            Element schedule = PluginDescriptor.child(config, "schedule");
            if (schedule != null) {
                updateSchedule(id, schedule.getAttribute("cron-expression"));
            }
        }
    }

    @Override
    public void onStop() {
    }

    /** Runs the job at once: in the calling thread when it is scheduled, else once on the scheduler. */
    @Override
    public void runNow(JobId jobId) {
        if (!scheduler.runNow(jobId)) {
            schedule(jobId, JobConfig.forJobRunnerKey(jobs.get(jobId)));
        }
    }

    /** Runs the job from now on at the times of the cron expression. */
    public void updateSchedule(JobId jobId, String cronExpression) {
        schedule(jobId, JobConfig.forJobRunnerKey(jobs.get(jobId)).withSchedule(Schedule.forCronExpression(cronExpression)));
    }

    private void schedule(JobId jobId, JobConfig config) {
        try {
            scheduler.scheduleJob(jobId, config);
        } catch (SchedulerServiceException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
