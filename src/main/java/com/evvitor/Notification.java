/*
 * Holds an inbound notification as Jackson binds it: the action, the IDs of the notification,
 * originating session and correlation, the target and its type, a free-form payload and a
 * transaction instance ID. No constructor is declared, so Java's implicit no-argument constructor
 * lets Jackson create instances.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Notification {
    @JsonProperty("action")
    public String action;
    @JsonProperty("notificationId")
    public String notificationId;
    @JsonProperty("originatingSessionId")
    public String originatingSessionId;
    @JsonProperty("correlationId")
    public String correlationId;
    @JsonProperty("target")
    public String target;
    @JsonProperty("targetType")
    public String targetType;
    /**
     * Because the type is Object, Jackson fills this with whatever structure the JSON holds, such
     * as maps, lists, strings or numbers.
     */
    @JsonProperty("payload")
    public Object payload;
    @JsonProperty("txInstanceId")
    public String txInstanceId;

    @Override
    public String toString() {
        // The payload is printed through its own toString and wrapped in quotes.
        return "Notification{" +
                "action='" + action + '\'' +
                ", notificationId='" + notificationId + '\'' +
                ", originatingSessionId='" + originatingSessionId + '\'' +
                ", correlationId='" + correlationId + '\'' +
                ", target='" + target + '\'' +
                ", targetType='" + targetType + '\'' +
                ", payload='" + payload + '\'' +
                ", txInstanceId='" + txInstanceId + '\'' +
                '}';
    }
}
