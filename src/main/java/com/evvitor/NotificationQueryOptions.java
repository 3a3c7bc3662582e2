/*
 * Request body for a notification query, written by Jackson with null fields dropped at every
 * level. The session id is package-private and set by NotificationQueryImpl, while callers fill
 * the filter lists, the date range and the nested flags. The nested objects are created up front,
 * so callers can set flags without null checks.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationQueryOptions {
    /**
     * Package-private, so only code in this package can set it; outside callers cannot.
     */
    @JsonProperty("sessionId")
    String sessionId;
    
    @JsonProperty("titles")
    public List<String> titles;
    
    @JsonProperty("appIds")
    public List<String> appIds;
    
    @JsonProperty("notificationIds")
    public List<String> notificationIds;
    
    @JsonProperty("dateFrom")
    public Long dateFrom;
    
    @JsonProperty("dateTo")
    public Long dateTo;
    
    /**
     * Created eagerly, so "options" is sent even when no flag is set (as an object holding an
     * empty optionalFields) unless a caller sets it to null.
     */
    @JsonProperty("options")
    public QueryOptions options = new QueryOptions();
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryOptions {
        @JsonProperty("includeInactive")
        public Boolean includeInactive;
        
        @JsonProperty("optionalFields")
        public OptionalFields optionalFields = new OptionalFields();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class OptionalFields {
        @JsonProperty("payload")
        public Boolean payload;
        
        @JsonProperty("title")
        public Boolean title;
        
        @JsonProperty("date")
        public Boolean date;
        
        @JsonProperty("appId")
        public Boolean appId;
    }
}
