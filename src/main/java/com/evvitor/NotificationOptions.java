/*
 * Holds the options for raising a notification: a correlation ID, the targets and a time-to-live
 * in seconds, each bound to its JSON key.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NotificationOptions {

    @JsonProperty("correlationId")
    public String correlationId;

    @JsonProperty("targets")
    public NotificationTargets targets;

    @JsonProperty("ttlSeconds")
    public Integer ttlSeconds;

    public NotificationOptions() {
    }

    public NotificationOptions(
            String correlationId,
            NotificationTargets targets,
            Integer ttlSeconds) {
        this.correlationId = correlationId;
        this.targets = targets;
        this.ttlSeconds = ttlSeconds;
    }

    /**
     * This two-argument form sets ttlSeconds to 0, whereas the empty constructor leaves it null.
     */
    public NotificationOptions(
            String correlationId,
            NotificationTargets targets) {
        this.correlationId = correlationId;
        this.targets = targets;
        this.ttlSeconds = 0;
    }
}
