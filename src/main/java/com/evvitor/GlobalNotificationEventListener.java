package com.evvitor;

/**
 * Notification event listener for all notification events from the cloud notification service
 * 
 */
@FunctionalInterface
public interface GlobalNotificationEventListener {
	/**
	 * Callback for handling all notification events with full context
	 * @param notificationEvent Notification event object containing all event details
	 */
	void onGlobalNotificationEvent(NotificationEvent notificationEvent);
}
