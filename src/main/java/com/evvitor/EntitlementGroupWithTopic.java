/*
 * Holds one entitlement group from a session response: its uuid and name, plus a notification
 * topic and an event topic. Jackson binds all four from the matching JSON keys.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

class EntitlementGroupWithTopic {

    @JsonProperty("uuid")
    public String uuid;

    @JsonProperty("name")
    public String name;

    @JsonProperty("notificationTopic")
    public String notificationTopic;

    @JsonProperty("eventTopic")
    public String eventTopic;

    public EntitlementGroupWithTopic() {
        // Default constructor for Jackson
    }

    @Override
    public String toString() {
        // Quotes every field, so a null value appears as 'null' inside the quotes.
        return "EntitlementGroupWithTopic{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", notificationTopic='" + notificationTopic + '\'' +
                ", eventTopic='" + eventTopic + '\'' +
                '}';
    }
}
