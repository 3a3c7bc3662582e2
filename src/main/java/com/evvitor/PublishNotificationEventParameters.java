package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parameters for publishing a notification event.
 */
class PublishNotificationEventParameters {
    /**
     * Identifier of the publishing session.
     */
    @JsonProperty("sessionId")
    public String sessionId;
    
    /**
     * Event data.
     */
    @JsonProperty("event")
    public NotificationEventParameters event;
    
    /**
     * Delivery targets specifying which users and groups will receive the notification.
     */
    @JsonProperty("targets")
    public NotificationTargets targets;
    
    /**
     * Needed for JSON binding. All fields start null.
     */
    public PublishNotificationEventParameters() {}
    
    /**
     * Only targets are taken from options, and nothing else in options is kept. A null options
     * throws NullPointerException.
     */
    public PublishNotificationEventParameters(String sessionId, NotificationEventParameters event, NotificationEventOptions options) {
        this.sessionId = sessionId;
        this.event = event;
        this.targets = options.targets;
    }
    
    /**
     * Relies on the toString of event and targets. A null event or null targets prints as null.
     */
    @Override
    public String toString() {
        return "PublishNotificationEventParameters{" +
                "sessionId='" + sessionId + '\'' +
                ", event=" + event +
                ", targets=" + targets +
                '}';
    }
}
