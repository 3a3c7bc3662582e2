/*
 * Response model for a notification query: a list of NotificationResult entries plus PageInfo
 * paging data, filled by Jackson from the reply body. NotificationAction maps lowercase wire
 * strings to enum constants in both directions. toString pretty-prints the whole object as JSON.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationQueryResults {
    @JsonProperty("data")
    public List<NotificationResult> data;
    
    @JsonProperty("pageInfo")
    public PageInfo pageInfo;

    public enum NotificationAction {
        NEW("new"),
        UPDATE("update"),
        DELETE("delete");

        private final String value;

        NotificationAction(String value) {
            this.value = value;
        }

        /**
         * Makes Jackson write the lowercase string, so UPDATE is serialized as "update".
         */
        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * Jackson calls this when reading "action". It scans the three constants for an exact,
         * case-sensitive match, so "update" gives UPDATE while "Update" throws and the whole read
         * fails.
         */
        @JsonCreator
        public static NotificationAction fromValue(String value) {
            for (NotificationAction action : values()) {
                if (action.value.equals(value)) {
                    return action;
                }
            }
            throw new IllegalArgumentException("Unknown action value: " + value);
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NotificationResult {
        @JsonProperty("cursor")
        public String cursor;
        
        @JsonProperty("sessionId")
        public String sessionId;
        
        @JsonProperty("notificationId")
        public String notificationId;
        
        @JsonProperty("version")
        public Integer version;
        
        @JsonProperty("action")
        public NotificationAction action;
        
        @JsonProperty("timestamp")
        public String timestamp;
        
        @JsonProperty("isActive")
        public Boolean isActive;
        
        /**
         * Left untyped, so Jackson fills it with whatever the JSON holds, such as a Map for an
         * object or a String for a string.
         */
        @JsonProperty("payload")
        public Object payload;
        
        @JsonProperty("title")
        public String title;
        
        @JsonProperty("date")
        public String date;
        
        @JsonProperty("appId")
        public String appId;
    }
    
    /**
     * Carries no NON_NULL rule, so toString prints its unset fields as null.
     */
    public static class PageInfo {
        @JsonProperty("pageStart")
        public String pageStart;
        
        @JsonProperty("nextPage")
        public String nextPage;
        
        @JsonProperty("hasNextPage")
        public Boolean hasNextPage;
    }

    @Override
    public String toString() {
       
        try {
            // Builds a new mapper on each call. A serialization error yields the fallback text
            // below instead of an exception.
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            return "NotificationQueryResults{error serializing to JSON: " + e.getMessage() + "}";
        }
    }
}
