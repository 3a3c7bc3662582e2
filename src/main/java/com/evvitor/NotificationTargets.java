package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Target recipients for a notification event, specifying which users and groups should receive the notification.
 */
public class NotificationTargets {
    /**
     * User groups to which the notification should be delivered.
     */
    @JsonProperty("groups")
    public String[] groups;
    
    /**
     * User identifiers to which the notification should be delivered.
     */
    @JsonProperty("users")
    public String[] users;
    
    /**
     * Needed for JSON binding. Both arrays stay null until assigned.
     */
    public NotificationTargets() {}
    
    /**
     * The arrays are stored as given, so later changes to the caller's arrays show through here.
     */
    public NotificationTargets(String[] groups, String[] users) {
        this.groups = groups;
        this.users = users;
    }
    
    /**
     * A null array prints as "null".
     */
    @Override
    public String toString() {
        return "NotificationTargets{groups=" + Arrays.toString(groups) + 
               ", users=" + Arrays.toString(users) + "}";
    }
}
