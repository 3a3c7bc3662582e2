package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Internal class representing the parameters for publishing a notification.
 */
class PublishNotificationParameters {
    /**
     * Unique identifier for the session initiating the notification publication.
     */
    @JsonProperty("sessionId")
    public String sessionId;
    
    /**
     * Time offset for publishing the notification.
     */
    @JsonProperty("timeOffset")
    public Integer timeOffset;
    
    /**
     * The notification object to be published.
     */
    @JsonProperty("notification")
    public PublishNotification notification;
    
    /**
     * Needed for JSON binding. All fields start null, including timeOffset, which is boxed so it
     * can be absent.
     */
    public PublishNotificationParameters() {}
}
