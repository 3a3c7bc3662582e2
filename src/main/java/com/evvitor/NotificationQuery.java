package com.evvitor;

/**
 * Interface for Query functionality within Cloud Notifications
 *
 */
public interface NotificationQuery {
	/**
	 * Execute the notification query
	 * 
	 * @param options Query options to filter the results
	 * @param limit Limit on the number of results to return
	 * @param cursor Cursor for pagination
	 * 
	 * @throws RaiseNotificationException
	 */
	public NotificationQueryResults Execute(NotificationQueryOptions options, Integer limit, String cursor) throws RaiseNotificationException;
}
