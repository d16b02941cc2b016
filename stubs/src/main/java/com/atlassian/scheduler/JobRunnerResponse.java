// Stand-in for the scheduler API type com.atlassian.scheduler.JobRunnerResponse: only the members the plugin calls.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean success;
    private final String message;
    private final Throwable cause;

    private JobRunnerResponse(boolean success, String message, Throwable cause) {
        this.success = success;
        this.message = message;
        this.cause = cause;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, String.valueOf(cause), cause);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
