package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Internal class representing the update data for publishing a notification update.
 */
class PublishNotificationUpdate {
    /**
     * Unique identifier for the session initiating the notification update.
     */
    @JsonProperty("sessionId")
    public String sessionId;
    
    /**
     * Updated time in seconds before the notification expires.
     */
    @JsonProperty("ttlSeconds")
    public Integer ttlSeconds;
    
    /**
     * Updated notification content data.
     */
    @JsonProperty("payload")
    public Object payload;

    /**
     * Needed for JSON binding. All fields start null until the caller fills them in.
     */
    public PublishNotificationUpdate() {}
}
