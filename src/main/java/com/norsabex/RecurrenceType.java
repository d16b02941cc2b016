/*
 * Lists the three kinds of recurrence rule. The enum has no fields or behaviour, so each rule
 * lives in the code that switches on it.
 */
package com.norsabex;

/**
 * Selects which recurrence rule NotificationService.isActiveNotification applies: RECURRING for a
 * weekly, monthly or last-day-of-month day, RUNNING for a run of days, weeks or months from the
 * start date, and WEEKLY_RECURRING for the selected weekdays between a start and end time.
 */
public enum RecurrenceType {
    RECURRING, RUNNING, WEEKLY_RECURRING
}
