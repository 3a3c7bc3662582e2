/*
 * Stand-in for the cloud notification service, for trying and testing the client here: its REST API
 * on the JDK's HTTP server, with an embedded MQTT 5 broker over WebSocket. It is not the real
 * service, and its sign-in is a plain stand-in that checks no password or signature.
 */
package com.evvitor.stubs;

import com.evvitor.DeleteNotificationResponse;
import com.evvitor.Notification;
import com.evvitor.NotificationEvent;
import com.evvitor.NotificationQueryResults;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in service. Every user is in the group all-users and in the extra groups it is given.
 */
public class NotificationServiceStub {
    private static final Logger logger = LoggerFactory.getLogger(NotificationServiceStub.class);
    private static final String ALL_USERS = "all-users";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final long sessionLifetimeSeconds;
    private final List<String> groups = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Every notification ever raised, in raise order. */
    private final Map<String, StoredNotification> notifications = new LinkedHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final int brokerPort;
    private final Broker broker;
    private final HttpServer httpServer;
    private long sequence;

    private static class Session {
        String sessionId, orgId, userId, platformId, sourceId, token;
        Relay relay;
        ScheduledFuture<?> expiry;
        volatile boolean expired;
    }

    private static class StoredNotification {
        String notificationId, cursor, orgId, sessionId, userId, correlationId, action;
        List<String> groups, users;
        JsonNode payload;
        int version = 1;
        long raisedAt, changedAt, expiresAt;
        boolean deleted;

        boolean isActive() {
            return !deleted && (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
        }
    }

    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Starts the broker and the REST API.
     *
     * @param httpPort               port of the REST API, 0 for a free one
     * @param sessionLifetimeSeconds seconds until a session's MQTT connection is dropped
     * @param extraGroups            groups every user is in besides all-users
     */
    public NotificationServiceStub(int httpPort, long sessionLifetimeSeconds, List<String> extraGroups) throws Exception {
        this.sessionLifetimeSeconds = sessionLifetimeSeconds;
        groups.add(ALL_USERS);
        groups.addAll(extraGroups);
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        broker = new Broker(brokerPort, token -> sessions.values().stream().anyMatch(s -> token.equals(s.token) && !s.expired));
        httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
        httpServer.createContext("/api/", this::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        logger.info("Notification service stand-in on http://localhost:{} (broker on port {})", getPort(), brokerPort);
    }

    /**
     * @return port of the REST API
     */
    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * Stops the REST API, the relays and the broker.
     */
    public void stop() {
        httpServer.stop(0);
        scheduler.shutdownNow();
        sessions.values().forEach(s -> s.relay.close());
        broker.stop();
    }

    /**
     * Arguments: [httpPort [sessionLifetimeSeconds [group1,group2]]], by default 8080, 3600 and none.
     */
    public static void main(String[] args) throws Exception {
        new NotificationServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Long.parseLong(args[1]) : 3600,
                args.length > 2 ? Arrays.asList(args[2].split(",")) : List.of());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String userId = authenticate(exchange);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? objectMapper.createObjectNode() : objectMapper.readTree(bytes);
            if (userId == null) {
                reply = new Reply(401, "Unauthorized");
            } else if (path.equals("/api/sessions") && method.equals("POST")) {
                reply = createSession(userId, body);
            } else if (path.equals("/api/sessions") && method.equals("PUT")) {
                reply = extendSession(userId, body.path("sessionId").asText());
            } else if (path.startsWith("/api/sessions/") && method.equals("DELETE")) {
                reply = deleteSession(userId, path.substring("/api/sessions/".length()));
            } else if (path.equals("/api/query") && method.equals("POST")) {
                reply = query(userId, body, query);
            } else {
                Session session = findSession(userId, method.equals("DELETE") ? first(query, "sessionId") : body.path("sessionId").asText());
                if (session != null) {
                    awaitSubscribers(session.orgId);
                }
                if (session == null) {
                    reply = new Reply(401, "Unknown session");
                } else if (path.equals("/api/publications") && method.equals("POST")) {
                    reply = raise(session, body.path("notification"));
                } else if (path.equals("/api/publications") && method.equals("DELETE")) {
                    reply = delete(session, query.getOrDefault("id", List.of()));
                } else if (path.equals("/api/publications/events") && method.equals("POST")) {
                    reply = postEvent(session, query.getOrDefault("id", List.of()), body);
                } else if (path.startsWith("/api/publications/") && method.equals("PATCH")) {
                    reply = update(session, path.substring("/api/publications/".length()), body);
                } else {
                    reply = new Reply(404, "Not found");
                }
            }
        } catch (Exception e) {
            logger.error("Request failed", e);
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] out = reply.body == null ? new byte[0] : reply.body instanceof String
                ? ((String) reply.body).getBytes(StandardCharsets.UTF_8) : objectMapper.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", reply.body instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /**
     * Basic: the user name. Bearer with x-of-auth-id: the sub claim of the token's payload. No
     * password or signature is checked.
     */
    private String authenticate(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            String userName = credentials.split(":", 2)[0];
            return userName.isEmpty() ? null : userName;
        }
        if (authorization != null && authorization.startsWith("Bearer ") && exchange.getRequestHeaders().getFirst("x-of-auth-id") != null) {
            String[] parts = authorization.substring(7).trim().split("\\.");
            if (parts.length < 2) {
                return null;
            }
            JsonNode claims = objectMapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
            return claims.hasNonNull("sub") ? claims.get("sub").asText() : null;
        }
        return null;
    }

    private Session findSession(String userId, String sessionId) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        return session != null && session.userId.equals(userId) ? session : null;
    }

    /**
     * Lets the connected sessions of an organisation finish subscribing before anything is
     * published to them.
     */
    private void awaitSubscribers(String orgId) throws InterruptedException {
        for (Session session : sessions.values()) {
            if (session.orgId.equals(orgId)) {
                broker.awaitSubscriptions(session.sessionId, 2 * groups.size() + 3);
            }
        }
    }

    private Reply createSession(String userId, JsonNode body) throws IOException {
        Session session = new Session();
        session.sessionId = UUID.randomUUID().toString();
        session.userId = userId;
        session.platformId = body.path("platformId").asText();
        session.sourceId = body.path("sourceId").asText();
        session.orgId = UUID.nameUUIDFromBytes(session.platformId.getBytes(StandardCharsets.UTF_8)).toString();
        session.relay = new Relay(brokerPort);
        sessions.put(session.sessionId, session);
        startLifetime(session);
        return new Reply(201, sessionJson(session));
    }

    private Reply extendSession(String userId, String sessionId) {
        Session session = findSession(userId, sessionId);
        if (session == null) {
            return new Reply(404, "Unknown session " + sessionId);
        }
        session.expiry.cancel(false);
        startLifetime(session);
        return new Reply(200, sessionJson(session));
    }

    private Reply deleteSession(String userId, String sessionId) {
        Session session = findSession(userId, sessionId);
        if (session == null) {
            return new Reply(404, "Unknown session " + sessionId);
        }
        sessions.remove(sessionId);
        session.expiry.cancel(false);
        session.relay.close();
        return new Reply(204, null);
    }

    /**
     * Hands out a new token, and drops the session's MQTT connection when the lifetime runs out.
     */
    private void startLifetime(Session session) {
        session.token = UUID.randomUUID().toString();
        session.expired = false;
        session.expiry = scheduler.schedule(() -> {
            logger.info("Session {} expired", session.sessionId);
            session.expired = true;
            session.relay.drop();
        }, sessionLifetimeSeconds, TimeUnit.SECONDS);
    }

    private static String root(String orgId) {
        return "orgs/" + orgId + "/";
    }

    private static String groupUuid(String orgId, String group) {
        return UUID.nameUUIDFromBytes((orgId + "/" + group).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String groupNotificationTopic(String orgId, String group) {
        return root(orgId) + "notifications/groups/" + groupUuid(orgId, group);
    }

    private static String groupEventTopic(String orgId, String group) {
        return root(orgId) + "events/groups/" + groupUuid(orgId, group);
    }

    private static String userNotificationTopic(String orgId, String userId) {
        return root(orgId) + "notifications/users/" + userId;
    }

    private static String userEventTopic(String orgId, String userId) {
        return root(orgId) + "events/users/" + userId;
    }

    private ObjectNode sessionJson(Session session) {
        ObjectNode json = objectMapper.createObjectNode()
                .put("sessionId", session.sessionId)
                .put("orgId", session.orgId)
                .put("userId", session.userId)
                .put("platformId", session.platformId)
                .put("sourceId", session.sourceId);
        for (String group : groups) {
            json.withArray("groups").addObject()
                    .put("uuid", groupUuid(session.orgId, group))
                    .put("name", group)
                    .put("notificationTopic", groupNotificationTopic(session.orgId, group))
                    .put("eventTopic", groupEventTopic(session.orgId, group));
        }
        String root = root(session.orgId);
        json.putObject("mqtt")
                .put("url", "ws://localhost:" + session.relay.getPort() + "/mqtt")
                .put("token", session.token)
                .put("sessionRootTopic", root + "sessions/" + session.sessionId)
                .put("notificationsRootTopic", root + "notifications/")
                .put("eventsRootTopic", root + "events/")
                .put("userNotificationTopic", userNotificationTopic(session.orgId, session.userId))
                .put("userNotificationEventsTopic", userEventTopic(session.orgId, session.userId))
                .put("allNotificationEventsTopic", root + "events/all")
                .put("lastWillTopic", root + "sessions/" + session.sessionId + "/will");
        return json;
    }

    private synchronized Reply raise(Session session, JsonNode notification) {
        StoredNotification stored = new StoredNotification();
        stored.groups = texts(notification.path("targets").path("groups"));
        stored.users = texts(notification.path("targets").path("users"));
        if (stored.groups.isEmpty() && stored.users.isEmpty()) {
            return new Reply(400, "A notification needs a group or a user to target");
        }
        stored.notificationId = UUID.randomUUID().toString();
        stored.cursor = String.valueOf(++sequence);
        stored.orgId = session.orgId;
        stored.sessionId = session.sessionId;
        stored.userId = session.userId;
        stored.correlationId = notification.path("correlationId").textValue();
        stored.payload = notification.path("payload");
        stored.raisedAt = System.currentTimeMillis();
        setChange(stored, "new", notification.path("ttlSeconds").asLong());
        notifications.put(stored.notificationId, stored);
        publishNotification(stored);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("notificationId", stored.notificationId);
        result.put("correlationId", stored.correlationId);
        return new Reply(201, result);
    }

    private synchronized Reply update(Session session, String notificationId, JsonNode body) {
        StoredNotification stored = findActive(session, notificationId);
        if (stored == null) {
            return new Reply(404, "Notification not found: " + notificationId);
        }
        stored.payload = body.path("payload");
        stored.version++;
        setChange(stored, "update", body.path("ttlSeconds").asLong());
        publishNotification(stored);
        return new Reply(204, null);
    }

    private synchronized Reply delete(Session session, List<String> notificationIds) {
        DeleteNotificationResponse response = new DeleteNotificationResponse();
        response.success = new ArrayList<>();
        response.failed = new ArrayList<>();
        for (String notificationId : notificationIds) {
            StoredNotification stored = findActive(session, notificationId);
            if (stored == null) {
                DeleteNotificationResponse.FailedDeleteResult failed = new DeleteNotificationResponse.FailedDeleteResult();
                failed.notificationId = notificationId;
                failed.reason = "Notification not found or already deleted";
                response.failed.add(failed);
                continue;
            }
            stored.deleted = true;
            setChange(stored, "delete", 0);
            publishNotification(stored);
            DeleteNotificationResponse.DeleteResult result = new DeleteNotificationResponse.DeleteResult();
            result.notificationId = notificationId;
            result.correlationId = stored.correlationId;
            response.success.add(result);
        }
        return new Reply(200, response);
    }

    private void setChange(StoredNotification stored, String action, long ttlSeconds) {
        stored.action = action;
        stored.changedAt = System.currentTimeMillis();
        if (!action.equals("delete")) {
            stored.expiresAt = ttlSeconds > 0 ? stored.changedAt + ttlSeconds * 1000 : 0;
        }
    }

    private StoredNotification findActive(Session session, String notificationId) {
        StoredNotification stored = notifications.get(notificationId);
        return stored != null && stored.orgId.equals(session.orgId) && stored.isActive() ? stored : null;
    }

    private void publishNotification(StoredNotification stored) {
        for (String group : stored.groups) {
            publishNotification(stored, group, "group", groupNotificationTopic(stored.orgId, group));
        }
        for (String user : stored.users) {
            publishNotification(stored, user, "user", userNotificationTopic(stored.orgId, user));
        }
    }

    private void publishNotification(StoredNotification stored, String target, String targetType, String topic) {
        Notification notification = new Notification();
        notification.action = stored.action;
        notification.notificationId = stored.notificationId;
        notification.originatingSessionId = stored.sessionId;
        notification.correlationId = stored.correlationId;
        notification.target = target;
        notification.targetType = targetType;
        notification.payload = stored.payload;
        publish(topic, notification);
    }

    private synchronized Reply postEvent(Session session, List<String> notificationIds, JsonNode body) {
        List<StoredNotification> found = new ArrayList<>();
        for (String notificationId : notificationIds) {
            StoredNotification stored = notifications.get(notificationId);
            if (stored == null || !stored.orgId.equals(session.orgId)) {
                return new Reply(404, "Notification not found: " + notificationId);
            }
            found.add(stored);
        }
        JsonNode event = body.path("event");
        List<String> groups = texts(body.path("targets").path("groups"));
        List<String> users = texts(body.path("targets").path("users"));
        for (StoredNotification stored : found) {
            NotificationEvent notificationEvent = new NotificationEvent();
            notificationEvent.originatingSessionId = session.sessionId;
            notificationEvent.notificationId = stored.notificationId;
            notificationEvent.category = event.path("category").textValue();
            notificationEvent.type = event.path("type").textValue();
            notificationEvent.payload = event.path("payload");
            notificationEvent.correlationId = stored.correlationId;
            notificationEvent.sourceId = session.sourceId;
            notificationEvent.platformId = session.platformId;
            notificationEvent.userId = session.userId;
            notificationEvent.userName = session.userId;
            publish(root(session.orgId) + "events/all", notificationEvent);
            for (String group : groups) {
                publish(groupEventTopic(session.orgId, group), notificationEvent);
            }
            for (String user : users) {
                publish(userEventTopic(session.orgId, user), notificationEvent);
            }
            if (groups.isEmpty() && users.isEmpty()) {
                publish(userEventTopic(session.orgId, stored.userId), notificationEvent);
            }
        }
        return new Reply(204, null);
    }

    private void publish(String topic, Object message) {
        try {
            broker.publish(topic, objectMapper.writeValueAsString(message));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Reply query(String userId, JsonNode options, Map<String, List<String>> query) {
        Session session = findSession(userId, options.path("sessionId").asText());
        if (session == null) {
            return new Reply(401, "Unknown session");
        }
        List<String> titles = texts(options.path("titles"));
        List<String> appIds = texts(options.path("appIds"));
        List<String> notificationIds = texts(options.path("notificationIds"));
        JsonNode optionalFields = options.path("options").path("optionalFields");
        boolean includeInactive = options.path("options").path("includeInactive").asBoolean();
        int limit = query.containsKey("pageItemLimit") ? Integer.parseInt(first(query, "pageItemLimit")) : 10;
        long start = query.containsKey("pageStart") ? Long.parseLong(first(query, "pageStart")) : 0;

        List<StoredNotification> matches = new ArrayList<>();
        for (StoredNotification stored : notifications.values()) {
            long date = stored.payload.path("date").isNumber() ? stored.payload.path("date").asLong() : stored.raisedAt;
            if (stored.orgId.equals(session.orgId)
                    && (stored.userId.equals(userId) || stored.users.contains(userId) || stored.groups.stream().anyMatch(groups::contains))
                    && (titles.isEmpty() || titles.contains(stored.payload.path("title").asText()))
                    && (appIds.isEmpty() || appIds.contains(stored.payload.path("appId").asText()))
                    && (notificationIds.isEmpty() || notificationIds.contains(stored.notificationId))
                    && (!options.hasNonNull("dateFrom") || date >= options.get("dateFrom").asLong())
                    && (!options.hasNonNull("dateTo") || date <= options.get("dateTo").asLong())
                    && (includeInactive || stored.isActive())
                    && Long.parseLong(stored.cursor) >= start) {
                matches.add(stored);
            }
        }

        NotificationQueryResults results = new NotificationQueryResults();
        results.data = new ArrayList<>();
        for (StoredNotification stored : matches.subList(0, Math.min(limit, matches.size()))) {
            NotificationQueryResults.NotificationResult result = new NotificationQueryResults.NotificationResult();
            result.cursor = stored.cursor;
            result.sessionId = stored.sessionId;
            result.notificationId = stored.notificationId;
            result.version = stored.version;
            result.action = NotificationQueryResults.NotificationAction.fromValue(stored.action);
            result.timestamp = Instant.ofEpochMilli(stored.changedAt).toString();
            result.isActive = stored.isActive();
            result.payload = optionalFields.path("payload").asBoolean() ? stored.payload : null;
            result.title = optionalFields.path("title").asBoolean() ? stored.payload.path("title").textValue() : null;
            result.date = optionalFields.path("date").asBoolean() && stored.payload.has("date") ? stored.payload.get("date").asText() : null;
            result.appId = optionalFields.path("appId").asBoolean() ? stored.payload.path("appId").textValue() : null;
            results.data.add(result);
        }
        results.pageInfo = new NotificationQueryResults.PageInfo();
        results.pageInfo.pageStart = query.containsKey("pageStart") ? first(query, "pageStart") : null;
        results.pageInfo.hasNextPage = matches.size() > limit;
        results.pageInfo.nextPage = matches.size() > limit ? matches.get(limit).cursor : null;
        return new Reply(200, results);
    }

    private static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        array.forEach(node -> texts.add(node.asText()));
        return texts;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
