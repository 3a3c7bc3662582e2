package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Options for updating an existing notification.
 */
public class NotificationUpdateOptions {
    /**
     * Time in seconds before the notification expires (defaults to 0).
     */
    @JsonProperty("ttlSeconds")
    public Integer ttlSeconds;
    
    /**
     * Defaults to 0 instead of null.
     */
    public NotificationUpdateOptions() {
        this.ttlSeconds = 0;
    }
    
    /**
     * Null is accepted and stored as is.
     */
    public NotificationUpdateOptions(Integer ttlSeconds) {
        this.ttlSeconds = ttlSeconds;
    }
}
