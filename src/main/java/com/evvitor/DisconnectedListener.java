package com.evvitor;

/**
 * Notification listener for disconnection events from the cloud notification service
 * 
 */
@FunctionalInterface
public interface DisconnectedListener {
	/**
	 * Callback for handling disconnection events
	 */
	void onDisconnected();
}
