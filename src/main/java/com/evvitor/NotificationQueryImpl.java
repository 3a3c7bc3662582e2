/*
 * Runs a notification query against the service: Execute copies the session id held by this object
 * onto the caller's options, builds the /api/query path with optional paging parameters, posts the
 * options through HTTPRequest and maps the JSON reply onto NotificationQueryResults with Jackson.
 * setSessionId has to be called before Execute for a session id to be sent, since the field
 * otherwise stays null. Every failure reaches the caller as RaiseNotificationException.
 */
package com.evvitor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the NotificationQuery interface.
 */
public class NotificationQueryImpl implements NotificationQuery {
    private static final Logger logger = LoggerFactory.getLogger(NotificationQueryImpl.class);

    private HTTPRequest httpRequest;
    private ObjectMapper objectMapper;
    private String sessionId;

    NotificationQueryImpl(HTTPRequest httpRequest) {
        this.httpRequest = httpRequest;
        this.objectMapper = new ObjectMapper();
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public NotificationQueryResults Execute(NotificationQueryOptions options, Integer pageItemLimit, String pageStart)
            throws RaiseNotificationException {
        // The caller's options object is changed in place. A null options throws
        // NullPointerException here, which the generic catch below wraps.
        try {
            // Set the session ID from this client
            options.sessionId = this.sessionId;

            StringBuilder urlBuilder = new StringBuilder("/api/query");
            // Picks "?" for the first query parameter and "&" after it. For example, limit 20 and
            // pageStart "abc def" give /api/query?pageItemLimit=20&pageStart=abc+def.
            boolean hasParams = false;
            
            if (pageItemLimit != null) {
                urlBuilder.append(hasParams ? "&" : "?").append("pageItemLimit=").append(pageItemLimit);
                hasParams = true;
            }
            // A blank or whitespace-only pageStart is left out; any other value is trimmed before
            // URL encoding.
            if (pageStart != null && !pageStart.trim().isEmpty()) {
                String encodedPageStart = URLEncoder.encode(pageStart.trim(), StandardCharsets.UTF_8);
                urlBuilder.append(hasParams ? "&" : "?").append("pageStart=").append(encodedPageStart);
                hasParams = true;
            }

            Response queryResponse = httpRequest.post(urlBuilder.toString(), options);

            // Guards the body() call below; without a body there is nothing to parse.
            if (queryResponse.body() == null) {
                throw new RaiseNotificationException("Failed to query notifications: empty response body", null);
            }

            String queryResult = queryResponse.body().string();
            NotificationQueryResults results = objectMapper.readValue(queryResult, NotificationQueryResults.class);

            // Logs 0 when the reply has no data list.
            logger.debug("Query completed: {} results", (results.data != null ? results.data.size() : 0));
            return results;
        } catch (RaiseNotificationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Failed to query notification {}", e.getMessage());
            throw new RaiseNotificationException("Failed to query notifications", e);
        }
    }
}
