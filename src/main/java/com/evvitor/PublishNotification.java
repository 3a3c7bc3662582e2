package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Internal class representing a notification to be published.
 * Contains all properties required for notification publication.
 */
class PublishNotification {
    /**
     * Global correlation identifier for notification tracking.
     */
    @JsonProperty("correlationId")
    public String correlationId;
    
    /**
     * Delivery targets specifying which users and groups will receive the notification.
     */
    @JsonProperty("targets")
    public NotificationTargets targets;
    
    /**
     * Time in seconds before the notification expires.
     */
    @JsonProperty("ttlSeconds")
    public Integer ttlSeconds;
    
    /**
     * Classification identifier for categorizing the notification.
     */
    @JsonProperty("notificationClass")
    public String notificationClass;
    
    /**
     * Notification content data, can be a string or complex object.
     */
    @JsonProperty("payload")
    public Object payload;
    
    /**
     * Needed for JSON binding. All fields start null, and callers fill them in before publishing.
     * The payload is written according to its runtime type.
     */
    public PublishNotification() {}
}
