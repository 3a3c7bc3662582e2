package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Internal class representing the result of publishing a notification.
 * Contains identifiers returned from the notification service after publication.
 */
class PublishResult {
    /**
     * Unique identifier assigned to the published notification by the service.
     */
    @JsonProperty("notificationId")
    public String notificationId;
    
    /**
     * Global correlation identifier for tracking related notifications.
     */
    @JsonProperty("correlationId")
    public String correlationId;
    
    /**
     * Needed so the service response can be bound to this class. Both identifiers come from that
     * JSON.
     */
    public PublishResult() {}
}
