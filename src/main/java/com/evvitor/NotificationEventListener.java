package com.evvitor;

/**
 * Notification event listener for notification events from the cloud notification service
 * 
 */
@FunctionalInterface
public interface NotificationEventListener {
	/**
	 * Callback for handling notification events on a specific notification as a caller that owns that notification
	 * @param notificationEvent Notification event object
	 */
	void onNotificationEvent(NotificationEvent notificationEvent);
}
