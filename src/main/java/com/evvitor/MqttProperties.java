/*
 * Holds the MQTT connection details that Jackson reads from a session response. These are the
 * broker url and token, plus the root and per-purpose topics for the session, notifications,
 * events, user notifications and last will. Each field maps to the JSON key named in its
 * @JsonProperty.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

class MqttProperties {

    @JsonProperty("sessionRootTopic")
    public String sessionRootTopic;

    @JsonProperty("userNotificationEventsTopic")
    public String userNotificationEventsTopic;

    @JsonProperty("allNotificationEventsTopic")
    public String allNotificationEventsTopic;

    @JsonProperty("notificationsRootTopic")
    public String notificationsRootTopic;

    @JsonProperty("eventsRootTopic")
    public String eventsRootTopic;

    @JsonProperty("lastWillTopic")
    public String lastWillTopic;

    @JsonProperty("url")
    public String url;

    @JsonProperty("token")
    public String token;

    @JsonProperty("userNotificationTopic")
    public String userNotificationTopic;

    public MqttProperties() {
        // Default constructor for Jackson
    }

    @Override
    public String toString() {
        // Prints every field as it is, token included, and wraps each value in quotes.
        return "MqttProperties{" +
                "sessionRootTopic='" + sessionRootTopic + '\'' +
                ", userNotificationEventsTopic='" + userNotificationEventsTopic + '\'' +
                ", allNotificationEventsTopic='" + allNotificationEventsTopic + '\'' +
                ", notificationsRootTopic='" + notificationsRootTopic + '\'' +
                ", eventsRootTopic='" + eventsRootTopic + '\'' +
                ", lastWillTopic='" + lastWillTopic + '\'' +
                ", url='" + url + '\'' +
                ", token='" + token + '\'' +
                ", userNotificationTopic='" + userNotificationTopic + '\'' +
                '}';
    }
}
