/*
 * Contract for starting and stopping the plugin's recurring scheduled jobs.
 */
package com.norsabex.job;

public interface NorsabexJobScheduler
{
    void reschedule();
    void stop();
}
