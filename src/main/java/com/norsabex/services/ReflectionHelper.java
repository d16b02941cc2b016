/*
 * Changes a scheduled job's cron expression through reflection. This lets the same code work
 * whether the ScheduledJobManager offers updateSchedule or updateCronJobSchedule.
 */
package com.norsabex.services;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.scheduler.config.JobId;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionHelper {

	protected static final Logger log = LoggerFactory.getLogger("ReflectionHelper");
	
	/**
	 * getMethod finds only public methods on the runtime class of the manager. Any failure of the
	 * first attempt, including an exception thrown from inside updateSchedule, makes the code try
	 * the second name with the same arguments.
	 */
	public static void updateSchedule(ScheduledJobManager scheduledJobManager, JobId scheduledJobKey, String cronString) {
		try {
			Method method = scheduledJobManager.getClass().getMethod("updateSchedule", JobId.class, String.class);
			method.invoke(scheduledJobManager, scheduledJobKey, cronString);
		} catch (NoSuchMethodError | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
			try {
				Method method = scheduledJobManager.getClass().getMethod("updateCronJobSchedule", JobId.class, String.class);
				method.invoke(scheduledJobManager, scheduledJobKey, cronString);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException |SecurityException e) {
				// A failure of the fallback is only logged, with the first method's failure. The
				// schedule stays unchanged, and the caller is not told.
				e.addSuppressed(exception);
				log.error("Unexpected exception: ", e);
			}
		}
	}
}
