/*
 * Request body naming the session to extend by its ID.
 */
package com.evvitor;

class ExtendSession {
	public String sessionId;

	public ExtendSession(String sessionId) {
		this.sessionId = sessionId;
	}
}
