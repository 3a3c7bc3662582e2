/*
 * Checked exception for notification failures; the two-argument form keeps the cause.
 */
package com.evvitor;

public class RaiseNotificationException extends Exception {
    public RaiseNotificationException(String message, Exception e) {
        super(message, e);
    }
    public RaiseNotificationException(String message) {
        super(message);
    }
}
