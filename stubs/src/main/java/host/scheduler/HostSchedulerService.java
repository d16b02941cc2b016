// Stand-in host: the scheduler service. Job runners are registered by key; a job runs once at
// once when it has no schedule, or at each time its cron expression (Quartz form, server time
// zone) gives. Jobs live in memory for the life of the host.
package host.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HostSchedulerService implements SchedulerService, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HostSchedulerService.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        CronExpression cron = null;
        if (jobConfig.getSchedule() != null) {
            try {
                // Only a cron schedule is read here; the real service also accepts interval
                // schedules, which carry no cron information.
                cron = new CronExpression(jobConfig.getSchedule().getCronScheduleInfo().getCronExpression());
            } catch (ParseException e) {
                throw new SchedulerServiceException("Invalid cron expression: " + e.getMessage());
            }
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        job.next();
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    /** The job's next run time, or null when it is not scheduled or has no more runs. */
    public Date nextRunTime(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : job.nextRun;
    }

    /** Runs the job now, in the calling thread, as its schedule would; false when there is no such job. */
    public boolean runNow(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job == null) {
            return false;
        }
        job.run(new Date());
        return true;
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    private final class Job implements JobDetails {
        private final JobId id;
        private final JobConfig config;
        private final CronExpression cron;
        private volatile Date nextRun;
        private volatile ScheduledFuture<?> future;

        private Job(JobId id, JobConfig config, CronExpression cron) {
            this.id = id;
            this.config = config;
            this.cron = cron;
        }

        private void next() {
            nextRun = cron == null ? new Date() : cron.getNextValidTimeAfter(new Date());
            if (nextRun == null) {
                jobs.remove(id, this);
                return;
            }
            Date at = nextRun;
            future = executor.schedule(() -> {
                if (jobs.get(id) != this) {
                    return;
                }
                if (cron == null) {
                    jobs.remove(id, this);
                    run(at);
                } else {
                    run(at);
                    next();
                }
            }, Math.max(0, at.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        private void run(Date startTime) {
            JobRunner runner = runners.get(config.getJobRunnerKey());
            if (runner == null) {
                log.warn("No job runner registered for {}; job {} skipped", config.getJobRunnerKey(), id);
                return;
            }
            JobRunnerRequest request = new JobRunnerRequest() {
                @Override
                public Date getStartTime() {
                    return startTime;
                }

                @Override
                public JobId getJobId() {
                    return id;
                }

                @Override
                public JobConfig getJobConfig() {
                    return config;
                }
            };
            try {
                JobRunnerResponse response = runner.runJob(request);
                log.info("Job {} ran: {}", id, response == null ? "no response" : response.isSuccess() ? "success" : response.getMessage());
            } catch (RuntimeException e) {
                log.error("Job {} failed", id, e);
            }
        }

        @Override
        public String toString() {
            return "JobDetails[jobId=" + id + ", " + config + ", nextRun=" + nextRun + "]";
        }
    }
}
