package com.evvitor;

// Functional interface for session expiration events
@FunctionalInterface
public interface SessionExpiredListener {
    /**
     * Called when the session has expired
     */
    void onSessionExpired();
}
