package com.evvitor;

// Functional interface for session extension events
@FunctionalInterface
public interface SessionExtendedListener {
    /**
     * Called when the session has been successfully extended
     */
    void onSessionExtended();
}
