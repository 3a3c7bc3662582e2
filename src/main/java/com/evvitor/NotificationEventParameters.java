/*
 * Holds the category, type and payload of a notification event, each bound to its JSON key. The
 * empty constructor leaves all three null, so Jackson or later assignment can fill them.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NotificationEventParameters {
    @JsonProperty("category")
    public String category;
    @JsonProperty("type")
    public String type;
    @JsonProperty("payload")
    public Object payload;

    public NotificationEventParameters() {
    }

    public NotificationEventParameters(String category, String type, Object payload) {
        this.category = category;
        this.type = type;
        this.payload = payload;
    }

    /**
     * The two strings are printed in quotes, but the payload is printed without them.
     */
    @Override
    public String toString() {
        return "NotificationEventParameters{" +
                "category='" + category + '\'' +
                ", type='" + type + '\'' +
                ", payload=" + payload +
                '}';
    }
}
