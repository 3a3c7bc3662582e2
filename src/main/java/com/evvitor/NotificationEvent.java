/*
 * Holds an event on a notification as Jackson binds it. It carries the notification, originating
 * session, correlation, source, platform and user IDs, the user name, the event category and type,
 * and an untyped payload.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NotificationEvent {
    @JsonProperty("originatingSessionId")
    public String originatingSessionId;
    @JsonProperty("notificationId")
    public String notificationId;
    @JsonProperty("category")
    public String category;
    @JsonProperty("type")
    public String type;
    @JsonProperty("payload")
    public Object payload;
    @JsonProperty("correlationId")
    public String correlationId;
    @JsonProperty("sourceId")
    public String sourceId;
    @JsonProperty("platformId")
    public String platformId;
    @JsonProperty("userId")
    public String userId;
    @JsonProperty("userName")
    public String userName;

    /**
     * Shows only the notification ID, category, type, payload and correlation ID, leaving out the
     * session, source, platform and user fields.
     */
    @Override
    public String toString() {
        return "NotificationEvent{" +
                "notificationId='" + notificationId + '\'' +
                ", category='" + category + '\'' +
                ", type='" + type + '\'' +
                ", payload='" + payload + '\'' +
                ", correlationId='" + correlationId + '\'' +
                '}';
    }
}
