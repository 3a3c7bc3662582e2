package com.evvitor;

import java.util.Date;

/**
 * Interface for Cloud Notification service
 */
public interface CloudNotification {

	/**
	 * Getter for the notification API query object
	 * 
	 * @return Query object that can be used to query notifications
	 */
	NotificationQuery getQuery();

	/**
	 * Add a listener for notification events from the cloud notification service.
	 * Multiple listeners can be added.
	 * 
	 * @param listener Notification event callback function to be invoked when a
	 *                 notification is received
	 */
	void onNotificationEvent(NotificationEventListener listener);

	/**
	 * Add a listener for global notification events from the cloud notification
	 * service. This includes latest notification lifecycle events and other events
	 * for all notifications that the user's entitlements provide visibility to,
	 * regardless of whether they targeted the current user and session.
	 *
	 * @param listener Global notification event callback function to be invoked
	 *                 when a global notification event is received
	 */
	void onGlobalNotificationEvent(GlobalNotificationEventListener listener);

	/**
	 * Add a listener for notifications sent to the current user or group
	 * entitlements or session ID
	 * 
	 * @param listener Global notification callback function to be invoked when a
	 *                 notification is received
	 */
	void onNotification(NotificationListener listener);

	/**
	 * Add a listener for MQTT disconnections
	 * 
	 * @param listener Global disconnection callback function to be invoked when an
	 *                 MQTT disconnection occurs
	 */
	void onDisconnected(DisconnectedListener listener);

	/**
	 * Add a listener for session expiration events
	 * 
	 * @param listener Callback function to be invoked when session expires
	 */
	void onSessionExpired(SessionExpiredListener listener);

	/**
	 * Add a listener for session extension events
	 * 
	 * @param listener Callback function to be invoked when session is extended
	 */
	void onSessionExtended(SessionExtendedListener listener);

	/**
	 * Connect to the MQTT broker and register the listener for global notifications
	 * 
	 * @param connectParams Connect parameters
	 * @return true if the connection was successful, false if the connection failed
	 * @throws CloudNotificationAPIError
	 */
	boolean connect(ConnectParameters connectParams) throws CloudNotificationAPIError;

	/**
	 * Disconnect from the MQTT broker
	 */
	void disconnect();

	/**
	 * Raise a notification
	 * 
	 * @param notification Notification options
	 * @param payload      Notification payload
	 * @return Notification ID (notificationId) of the raised notification
	 * @throws RaiseNotificationException
	 */
	String raiseNotification(NotificationOptions notification, Object payload) throws RaiseNotificationException;

	/**
	 * Update a notification
	 * 
	 * @param notificationId Notification ID (existing notification)
	 * @param notificationUpdateOptions Notification update options
	 * @param payload Notification payload
	 * @throws RaiseNotificationException
	 */
	void updateNotification(String notificationId, NotificationUpdateOptions notificationUpdateOptions, Object payload) throws RaiseNotificationException;

	/**
	 * Delete a notification
	 * 
	 * @param notificationId Notification ID
	 * @throws RaiseNotificationException
	 */
	DeleteNotificationResponse deleteNotification(String notificationId) throws RaiseNotificationException;

	/**
	 * Delete a list of notifications
	 * 
	 * @param notificationIds List of notification IDs
	 * @throws RaiseNotificationException
	 */
	DeleteNotificationResponse deleteNotification(String[] notificationIds) throws RaiseNotificationException;

	/**
	 * Post a notification event
	 * 
	 * @param notificationId   Notification ID
	 * @param category         Category of the event
	 * @param type             Type of the event
	 * @param payload          Payload of the event
	 * @param eventOptions     Event options
	 * @throws RaiseNotificationException
	 */
	void postNotificationEvent(String notificationId, String category, String type, Object payload, NotificationEventOptions eventOptions) throws RaiseNotificationException;

	/**
	 * Post a notification events for a list of notifications
	 * 
	 * @param notificationIds  List of notification IDs
	 * @param category         Category of the event
	 * @param type             Type of the event
	 * @param payload          Payload of the event
	 * @param eventOptions     Event options
	 * @throws RaiseNotificationException
	 */
	void postNotificationEvent(String[] notificationIds, String category, String type, Object payload, NotificationEventOptions eventOptions) throws RaiseNotificationException;

	/**
	 * Remove a notification from the notification center
	 * 
	 * @param notificationId Notification ID
	 * @param targets        Targets to remove the notification from
	 * @throws RaiseNotificationException
	 */
	void removeFromNotificationCenter(String notificationId, NotificationTargets targets) throws RaiseNotificationException;

	/**
	 * Remove a list of notifications from the notification center
	 * 
	 * @param notificationIds List of notification IDs
	 * @param targets         Targets to remove the notifications from
	 * @throws RaiseNotificationException
	 */
	void removeFromNotificationCenter(String[] notificationIds, NotificationTargets targets) throws RaiseNotificationException;

	/**
	 * Sets a reminder for a notification
	 * 
	 * @param notificationIds List of notification IDs
	 * @param targets        Targets to set the reminder for
	 * @param reminderTime   Time when the reminder should be triggered
	 * @throws RaiseNotificationException
	 */
	void setReminder(String notificationIds[], NotificationTargets targets, Date reminderTime, Object payload) throws RaiseNotificationException;

	/**
	 * Sets a reminder for a notification
	 * 
	 * @param notificationId Notification ID
	 * @param targets        Targets to set the reminder for
	 * @param reminderTime   Time when the reminder should be triggered
	 * @throws RaiseNotificationException
	 */
	void setReminder(String notificationId, NotificationTargets targets, Date reminderTime, Object payload) throws RaiseNotificationException;

	/**
	 * Cancels a reminder for a notification
	 * 
	 * @param notificationIds List of notification IDs
	 * @param targets        Targets to cancel the reminder for
	 * @throws RaiseNotificationException
	 */
	void cancelReminder(String notificationIds[], NotificationTargets targets) throws RaiseNotificationException;

	/**
	 * Cancels a reminder for a notification
	 * 
	 * @param notificationId Notification ID
	 * @param targets        Targets to cancel the reminder for
	 * @throws RaiseNotificationException
	 */
	void cancelReminder(String notificationId, NotificationTargets targets) throws RaiseNotificationException;
}
