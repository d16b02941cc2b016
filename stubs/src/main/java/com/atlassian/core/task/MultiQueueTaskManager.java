// Stand-in for the core task API type com.atlassian.core.task.MultiQueueTaskManager: only the members the plugin calls.
package com.atlassian.core.task;

public interface MultiQueueTaskManager {
    void addTask(String queueName, Task task);
}
