/*
 * Maps a polling interval in minutes to the seven-field cron expression stored on the matching
 * constant; only 1, 5, 15, 30 and 60 have entries.
 */
package com.norsabex.services.statuspage;

public enum StatusPageCron {

    EVERY_MIN(1, "0 0/1 * 1/1 * ? *"),
    EVERY_FIVE_MIN(5, "0 0/5 * 1/1 * ? *"),
    EVERY_FIFTEEN_MIN(15, "0 0/15 * 1/1 * ? *"),
    EVERY_HALF_HOUR(30, "0 0/30 * 1/1 * ? *"),
    EVERY_HOUR(60, "0 0 0/1 1/1 * ? *");

    private final int mins;
    private final String cronString;

    StatusPageCron(int mins, String cronString) {
        this.mins = mins;
        this.cronString = cronString;
    }

    private int getInMin()
    {
        return mins;
    }
    private String getCronString()
    {
        return cronString;
    }

    /**
     * Parses mins on each pass and returns the expression of the first constant whose interval
     * matches. "10" gives null, and a null or non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static String cronString(String mins) {
        String cronString = null;
        for (StatusPageCron p : values()) {
            if(p.getInMin() == Integer.parseInt(mins))
            {
                cronString = p.getCronString();
                break;
            }
        }
        return cronString;
    }

}
