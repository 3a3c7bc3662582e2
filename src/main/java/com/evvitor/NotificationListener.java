package com.evvitor;

/**
 * Notification listener for notifications from the cloud notification
 * service
 * 
 */
@FunctionalInterface
public interface NotificationListener {
	/**
	 * Callback for handling a notification
	 * @param notification Notification object
	 */
	void onNotification(Notification notification);
}
