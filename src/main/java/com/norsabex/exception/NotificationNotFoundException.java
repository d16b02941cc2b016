/*
 * Checked exception that carries only a descriptive message.
 */
package com.norsabex.exception;

public class NotificationNotFoundException extends Exception
{
    public NotificationNotFoundException(String description)
    {
        super(description);
    }
}
