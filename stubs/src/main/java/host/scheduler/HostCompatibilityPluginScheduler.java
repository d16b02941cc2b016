// Stand-in host: the compat plugin scheduler. Job handlers are registered by key; a clustered job
// runs its handler from its start time at its fixed interval, for the life of the host.
package host.scheduler;

import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;
import com.atlassian.scheduler.compat.JobInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HostCompatibilityPluginScheduler implements CompatibilityPluginScheduler, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HostCompatibilityPluginScheduler.class);

    /**
     * Jobs live only in memory in this one-thread executor and are lost when the host stops,
     * whereas the real scheduler keeps clustered jobs across restarts.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<JobHandlerKey, JobHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, JobHandlerKey> handlerKeys = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobHandler(JobHandlerKey jobHandlerKey, JobHandler jobHandler) {
        handlers.put(jobHandlerKey, jobHandler);
    }

    @Override
    public void unregisterJobHandler(JobHandlerKey jobHandlerKey) {
        handlers.remove(jobHandlerKey);
    }

    @Override
    public void scheduleClusteredJob(String jobKey, JobHandlerKey jobHandlerKey, Date startTime, long repeatIntervalMillis) {
        unscheduleClusteredJob(jobKey);
        handlerKeys.put(jobKey, jobHandlerKey);
        jobs.put(jobKey, executor.scheduleAtFixedRate(() -> runNow(jobKey), Math.max(0, startTime.getTime() - System.currentTimeMillis()),
                repeatIntervalMillis, TimeUnit.MILLISECONDS));
        log.info("Clustered job '{}' scheduled from {} every {} ms", jobKey, startTime, repeatIntervalMillis);
    }

    @Override
    public void unscheduleClusteredJob(String jobKey) {
        ScheduledFuture<?> job = jobs.remove(jobKey);
        handlerKeys.remove(jobKey);
        if (job != null) {
            job.cancel(false);
        }
    }

    public Set<String> jobKeys() {
        return jobs.keySet();
    }

    /** Runs the scheduled job's handler now, in the calling thread; false when there is no such job or handler. */
    public boolean runNow(String jobKey) {
        JobHandlerKey key = handlerKeys.get(jobKey);
        JobHandler handler = key == null ? null : handlers.get(key);
        if (handler == null) {
            log.warn("No handler for clustered job '{}'", jobKey);
            return false;
        }
        try {
            handler.execute(new JobInfo(jobKey));
            log.info("Clustered job '{}' ran", jobKey);
        } catch (RuntimeException e) {
            log.error("Clustered job '{}' failed", jobKey, e);
        }
        return true;
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
