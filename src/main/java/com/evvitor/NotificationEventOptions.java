/*
 * Holds the options for posting a notification event, which are just the targets under the JSON
 * key "targets".
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NotificationEventOptions {
    @JsonProperty("targets")
    public NotificationTargets targets;

    public NotificationEventOptions() {
    }

    public NotificationEventOptions(NotificationTargets targets) {
        this.targets = targets;
    }
}
