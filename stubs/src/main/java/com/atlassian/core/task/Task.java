// Stand-in for the core task API type com.atlassian.core.task.Task: only the members the plugin calls.
package com.atlassian.core.task;

@FunctionalInterface
public interface Task {
    void execute() throws Exception;
}
