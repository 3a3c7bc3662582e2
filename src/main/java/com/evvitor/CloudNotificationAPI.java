/*
 * Connects a client to a cloud notification service and relays its traffic. connect creates a
 * session over HTTP, stores the returned session details, passes the session id to the query
 * object and then opens an MQTT 5 connection over WebSockets using the broker URL, token and
 * topics from that session. Incoming MQTT messages are routed by topic prefix, decoded from JSON
 * and handed to the registered listener lists. Outbound operations (raise, update, delete, events,
 * reminders) are HTTP calls keyed by the stored session id, so they need a successful connect
 * first. When the broker closes the connection, the session is extended over HTTP and MQTT
 * reconnects, and disconnect deletes the session, closes the client and clears all session state.
 */
package com.evvitor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.MqttProxyConfig;
import com.hivemq.client.mqtt.MqttProxyProtocol;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.exceptions.ConnectionClosedException;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Cloud Notification API
 */
public class CloudNotificationAPI implements CloudNotification {
    private static final Logger logger = LoggerFactory.getLogger(CloudNotificationAPI.class);

    /**
     * Built in connectToMqtt, replaced on each session extension, and set to null by
     * disconnectInternal and extendSession; it stays assigned if the broker connect itself fails
     * after buildAsync.
     */
    private Mqtt5AsyncClient mqttClient;
    private ObjectMapper objectMapper;
    /**
     * Supplies the service URL used in error text, the proxy settings and the keep-alive interval
     * for the MQTT connection.
     */
    private CloudNotificationSettings settings;
    /**
     * Null until connect parses the create-session reply, replaced by extendSession and cleared by
     * disconnectInternal; the public operations check it and its mqtt part and throw
     * IllegalStateException when either is null.
     */
    private CreateSessionResponse sessionDetails;
    private HTTPRequestImpl httpRequest;
    /**
     * Shares the same HTTP helper as this class and only learns the session id once connect has
     * created a session.
     */
    private NotificationQueryImpl notificationQuery;

    /**
     * Copy-on-write lists let listeners be registered while the fire methods iterate them from the
     * MQTT client's callback threads without a ConcurrentModificationException.
     */
    private final List<NotificationEventListener> notificationEventListeners = new CopyOnWriteArrayList<>();
    private final List<GlobalNotificationEventListener> globalNotificationEventListeners = new CopyOnWriteArrayList<>();
    private final List<NotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
    private final List<DisconnectedListener> disconnectedListeners = new CopyOnWriteArrayList<>();
    private final List<SessionExpiredListener> sessionExpiredListeners = new CopyOnWriteArrayList<>();
    private final List<SessionExtendedListener> sessionExtendedListeners = new CopyOnWriteArrayList<>();

    /**
     * Only wires the HTTP helper and query object from the settings; no network call is made until
     * connect.
     */
    public CloudNotificationAPI(CloudNotificationSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Settings cannot be null");
        }
        this.settings = settings;
        this.objectMapper = new ObjectMapper();
        this.httpRequest = new HTTPRequestImpl(settings);
        this.notificationQuery = new NotificationQueryImpl(httpRequest);
    }

    @Override
    public NotificationQuery getQuery() {
        return this.notificationQuery;
    }

    @Override
    public void onNotificationEvent(NotificationEventListener listener) {
        // Listeners are appended with no duplicate check, so registering the same listener twice
        // makes it run twice for each event; the other registration methods behave the same way.
        notificationEventListeners.add(listener);
    }

    @Override
    public void onGlobalNotificationEvent(GlobalNotificationEventListener listener) {
        globalNotificationEventListeners.add(listener);
    }

    @Override
    public void onNotification(NotificationListener listener) {
        notificationListeners.add(listener);
    }

    @Override
    public void onDisconnected(DisconnectedListener listener) {
        disconnectedListeners.add(listener);
    }

    @Override
    public void onSessionExpired(SessionExpiredListener listener) {
        sessionExpiredListeners.add(listener);
    }

    @Override
    public void onSessionExtended(SessionExtendedListener listener) {
        sessionExtendedListeners.add(listener);
    }

    /**
     * Creates a session over HTTP, then connects and subscribes over MQTT; returns true only when
     * both steps succeed, and every failure surfaces as CloudNotificationAPIError.
     */
    @Override
    public boolean connect(ConnectParameters connectParams) throws CloudNotificationAPIError {
        if (connectParams == null) {
            throw new IllegalArgumentException("Connect parameters cannot be null");
        }
        // Handed to the HTTP helper before any request, so the session call below is made with
        // these parameters already in place.
        this.httpRequest.setConnectParams(connectParams);

        try {
            Response createSessionResponse = this.httpRequest.post("/api/sessions", new CreateSessionBody(
                    connectParams.getPlatformId(),
                    connectParams.getSourceId(),
                    0,
                    true
            ));

            // Only 201 Created counts as success; any other status puts the response body text
            // into the error as a nested Error.
            if (createSessionResponse.code() != 201) {
                throw new CloudNotificationAPIError(
                        "Failed to connect to the Cloud Notification service: " + settings.getUrl(),
                        "ERR_CONNECT",
                        new Error(createSessionResponse.body().string()));
            }
            assert createSessionResponse.body() != null;

            // The body is read once here, because an OkHttp response body can be consumed only a
            // single time.
            this.sessionDetails = objectMapper.readValue(createSessionResponse.body().string(), CreateSessionResponse.class);

            logger.debug("Session created: {}", this.sessionDetails);

            // The query object needs the session id before any query that depends on the session
            // is made.
            notificationQuery.setSessionId(this.sessionDetails.sessionId);

            // connectToMqtt wraps its failures in RuntimeException, which the generic catch turns
            // into CloudNotificationAPIError; sessionDetails is already set at that point and
            // stays set.
            connectToMqtt();

            return true;
        } catch (CloudNotificationAPIError e) {
            logger.error("Failed to connect to notification service {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("Failed to connect to notification service {}", e.getMessage());
            throw new CloudNotificationAPIError("Failed to connect to notification service", "ERR_CONNECT", e);
        }
    }

    @Override
    public void disconnect() {
        // Does nothing when no session exists, so calling disconnect twice is harmless because
        // disconnectInternal clears sessionDetails.
        if (sessionDetails != null) {
            disconnectInternal();
        }
    }

    @Override
    public String raiseNotification(NotificationOptions options, Object payload) throws RaiseNotificationException {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }
        try {

            PublishNotificationParameters publishPayload = new PublishNotificationParameters();

            publishPayload.sessionId = this.sessionDetails.sessionId;
            publishPayload.timeOffset = 0;
            publishPayload.notification = new PublishNotification();
            publishPayload.notification.correlationId = options.correlationId;
            publishPayload.notification.targets = options.targets;
            publishPayload.notification.ttlSeconds = options.ttlSeconds;
            publishPayload.notification.payload = payload;
            // The notification class is fixed here, so every notification raised through this
            // method is sent as interactive.
            publishPayload.notification.notificationClass = "interactive";

            Response publishResponse = this.httpRequest.post("/api/publications", publishPayload);

            // Throws for any non-2xx status before the body is parsed, and the catch below wraps
            // that throw too.
            checkResponse(publishResponse, "Error publishing notification", "ERR_PUBLISH_NOTIFICATION");

            assert publishResponse.body() != null;
            PublishResult publishResult = objectMapper.readValue(publishResponse.body().string(), PublishResult.class);

            logger.debug("Notification Published: {}", publishResult.notificationId);

            return publishResult.notificationId;

        } catch (Exception e) {
            logger.error("Failed to raise notification {}", e.getMessage());
            throw new RaiseNotificationException("Failed to raise notification", e);
        }
    }

    @Override
    public void updateNotification(String notificationId, NotificationUpdateOptions options, Object payload) throws RaiseNotificationException {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }
        try {

            PublishNotificationUpdate publishPayload = new PublishNotificationUpdate();

            publishPayload.sessionId = this.sessionDetails.sessionId;
            publishPayload.ttlSeconds = options.ttlSeconds;
            publishPayload.payload = payload;

            Response publishResponse = this.httpRequest.patch("/api/publications/" + notificationId, publishPayload);
            if (publishResponse.code() != 204) {
                String body = publishResponse.body().string();
                throw new RaiseNotificationException("Failed to update notification: " + body);
            }
        } catch (RaiseNotificationException e) {
            logger.error("Failed to update notification {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("Failed to update notification {}", e.getMessage());
            throw new RaiseNotificationException("Failed to update notification", e);
        }
    }

    @Override
    public DeleteNotificationResponse deleteNotification(String notificationId) throws RaiseNotificationException {
        // Delegates to the array form with a one-element array.
        return this.deleteNotification(new String[]{notificationId});
    }

    @Override
    public DeleteNotificationResponse deleteNotification(String[] notificationIds) throws RaiseNotificationException {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }
        try {
            Response publishResponse = this.httpRequest.delete("/api/publications?sessionId=" + this.sessionDetails.sessionId + "&id=" + String.join("&id=", notificationIds), null);
            // A non-200 status throws RuntimeException, which the generic catch wraps as
            // RaiseNotificationException along with the body text.
            if (publishResponse.code() != 200) {
                throw new RuntimeException("Failed to delete notification: " + publishResponse.body().string());
            }
            if (publishResponse.body() == null) {
                throw new RaiseNotificationException("Failed to delete notification: empty response body", null);
            }
            String responseBody = publishResponse.body().string();
            DeleteNotificationResponse result = objectMapper.readValue(responseBody, DeleteNotificationResponse.class);
            logger.debug("Notification Deleted:  {}", String.join(",", notificationIds));
            return result;
        } catch (RaiseNotificationException e) {
            // Rethrown as is and not logged, unlike the generic failures below.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to delete notification{}", e.getMessage());
            throw new RaiseNotificationException("Failed to delete notification", e);
        }
    }

    @Override
    public void postNotificationEvent(String notificationId, String category, String type, Object payload, NotificationEventOptions options) throws RaiseNotificationException {
        postNotificationEvent(new String[]{notificationId}, category, type, payload, options);
    }

    @Override
    public void postNotificationEvent(String[] notificationIds, String category, String type, Object payload, NotificationEventOptions options) throws RaiseNotificationException {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }
        try {
            PublishNotificationEventParameters publishPayload = new PublishNotificationEventParameters(
                    this.sessionDetails.sessionId,
                    new NotificationEventParameters(category, type, payload),
                    options
            );
            Response publishResponse = this.httpRequest.post("/api/publications/events?id=" + String.join("&id=", notificationIds), publishPayload);
            if (publishResponse.code() != 204) {
                String body = publishResponse.body().string();
                throw new RaiseNotificationException("Failed to publish notification event: " + body);
            }
            // response has no body
            logger.debug("Notification Event Posted:  {} {} {}", String.join(",", notificationIds), category, type);
        } catch (RaiseNotificationException e) {
            logger.error("Failed to post notification event {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("Failed to post notification event {}", e.getMessage());
            throw new RaiseNotificationException("Failed to post notification event", e);
        }
    }

    @Override
    public void removeFromNotificationCenter(String notificationId, NotificationTargets targets) throws RaiseNotificationException {
        // Delegates to the array form with a one-element array.
        removeFromNotificationCenter(new String[]{notificationId}, targets);
    }
    @Override
    public void removeFromNotificationCenter(String[] notificationIds, NotificationTargets targets) throws RaiseNotificationException {
        try {
            postNotificationEvent(notificationIds, "notification-center-event", "notification-closed", new HashMap<>(), new NotificationEventOptions(targets));
        } catch (Exception e) {
            throw e;
        }
    }
    @Override
    public void setReminder(String[] notificationIds, NotificationTargets targets, Date reminderDate, Object notificationPayload) throws RaiseNotificationException {
        try {
            Map<String, Object> payload = new HashMap<>();
            // Formats the date in UTC with milliseconds, so epoch millisecond 0 becomes
            // "1970-01-01T00:00:00.000Z"; a null reminderDate throws NullPointerException here,
            // which the catch wraps.
            String reminderDateString = Instant.ofEpochMilli(reminderDate.getTime())
                    .atOffset(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            payload.put("reminderDate", reminderDateString);
            payload.put("notification", notificationPayload);
            postNotificationEvent(
                    notificationIds, "notification-center-event", "notification-reminder-created", payload,
                    new NotificationEventOptions(targets)
            );
        } catch (Exception e) {
            logger.error("Failed to set a notification reminder {}", e.getMessage());
            throw new RaiseNotificationException("Failed to set a notification reminder", e);
        }
    }
    @Override
    public void setReminder(String notificationId, NotificationTargets targets, Date reminderDate, Object notificationPayload) throws RaiseNotificationException {
        // Delegates to the array form with a one-element array.
        setReminder(new String[]{notificationId}, targets, reminderDate, notificationPayload);
    }
    @Override
    public void cancelReminder(String[] notificationIds, NotificationTargets targets) throws RaiseNotificationException {
        try {
            postNotificationEvent(
                    notificationIds, "notification-center-event", "notification-reminder-removed",new HashMap<>(),
                    new NotificationEventOptions(targets)
            );
        } catch (Exception e) {
            logger.error("Failed to set a notification reminder {}", e.getMessage());
            throw new RaiseNotificationException("Failed to set a notification reminder", e);
        }
    }
    @Override
    public void cancelReminder(String notificationId, NotificationTargets targets) throws RaiseNotificationException {
        // Delegates to the array form with a one-element array.
        cancelReminder(new String[]{notificationId}, targets);
    }

    /**
     * Builds an MQTT 5 client for the current session, connects it, and only after the CONNACK
     * arrives installs the message handler and subscribes. Any failure, including a 15-second
     * CONNACK timeout, is rethrown as RuntimeException.
     */
    private void connectToMqtt() {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }
        try {
            // URI.create throws IllegalArgumentException for a malformed broker URL, which the
            // catch below wraps.
            URI uri = URI.create(this.sessionDetails.mqtt.url);
            logger.debug("Connecting to broker: {}", uri);

            // The session id doubles as the MQTT client identifier, so each session maps to one
            // broker client.
            Mqtt5ClientBuilder builder = Mqtt5Client.builder()
                    .identifier(this.sessionDetails.sessionId);

            // Configure transport
            MqttClientTransportConfigBuilder transportConfigBuilder = MqttClientTransportConfig.builder();
            transportConfigBuilder.serverHost(uri.getHost());

            // An explicit port in the URL is used as given, with TLS for wss; without one, wss maps
            // to 443 with TLS and ws maps to 80. Any other scheme is rejected.
            if (uri.getPort() != -1) {
                transportConfigBuilder.serverPort(uri.getPort());
                if ("wss".equalsIgnoreCase(uri.getScheme())) {
                    transportConfigBuilder.sslWithDefaultConfig();
                }
            } else {
                if ("wss".equalsIgnoreCase(uri.getScheme())) {
                    transportConfigBuilder.serverPort(443).sslWithDefaultConfig();
                } else if ("ws".equalsIgnoreCase(uri.getScheme())) {
                    transportConfigBuilder.serverPort(80);
                } else {
                    throw new IllegalArgumentException("Unsupported protocol: " + uri.getScheme());
                }
            }

            // The WebSocket path comes from the URI path, for example "/mqtt"; a URL with no path
            // gives an empty path.
            transportConfigBuilder
                    .webSocketConfig()
                    .serverPath(uri.getPath())
                    .applyWebSocketConfig();

            // Configure Authentication
            builder
                .addDisconnectedListener(this::handleServerDisconnect)
                .simpleAuth()
                .username(this.sessionDetails.mqtt.token)
                .applySimpleAuth();

            // Configure proxy if necessary
            if (settings.getProxyHost() != null && settings.getProxyPort() != null) {
                // A proxy is used only when both host and port are set; a non-numeric port throws
                // NumberFormatException, which the outer catch wraps.
                InetSocketAddress proxyAddress = new InetSocketAddress(settings.getProxyHost(),
                        Integer.parseInt(settings.getProxyPort()));
                transportConfigBuilder.proxyConfig(MqttProxyConfig.builder()
                        .protocol(MqttProxyProtocol.HTTP)
                        .address(proxyAddress)
                        .username(settings.getProxyUser())
                        .password(settings.getProxyPassword())
                        .build());

                // The proxy user is logged but the password is not.
                logger.debug("Proxy configured for MQTT transport Host: {}, Port: {} Username: {}",
                        settings.getProxyHost(), settings.getProxyPort(), settings.getProxyUser());
            }

            // The transport config is built only here, after the optional proxy has been added to
            // its builder.
            builder.transportConfig(transportConfigBuilder.build());

            // Building the client does not connect it; the connect call below does.
            mqttClient = builder.buildAsync();

            // Clean start discards any earlier broker state for this client id. Under MQTT the
            // will message (empty payload, QoS 2, not retained) goes to lastWillTopic if the
            // connection drops without a proper disconnect, and handleMqttMessage drops empty
            // payloads.
            CompletableFuture<Mqtt5ConnAck> future = mqttClient.connectWith()
                    .cleanStart(true)
                    .willPublish()
                        .topic(this.sessionDetails.mqtt.lastWillTopic)
                        .payload("".getBytes())
                        .qos(MqttQos.EXACTLY_ONCE)
                        .retain(false)
                    .applyWillPublish()
                    .keepAlive(settings.getKeepAliveIntervalSeconds())
                    .send()
                    .whenComplete((connAck, throwable) -> {
                        // A connect failure also fails the future awaited below, so it surfaces
                        // there as an ExecutionException.
                        if (throwable != null) {
                            logger.error("Failed to connect to broker", throwable);
                            throw new RuntimeException(throwable);
                        } else {
                            logger.debug("Connected to broker");
                        }
                    });

            // Wait for CONNACK
            future.get(15, TimeUnit.SECONDS);

            // Set up message handler
            mqttClient.publishes(MqttGlobalPublishFilter.ALL, this::handleMqttMessage);

            // Subscribe to topics
            subscribeToNotificationTopics();

        } catch (Exception e) {
            // Every failure in this method, checked or not, leaves as a RuntimeException carrying
            // the original cause.
            logger.error("Failed to connect to broker: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Subscribes at QoS 2 with noLocal set, so under MQTT 5 the broker does not send back messages
     * this client published itself. The send futures are not awaited, so subscription errors are
     * not reported here.
     */
    private void subscribeToNotificationTopics() {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }

        // Each entitlement group adds two subscriptions; for example three groups give six, plus
        // two user topics and an optional all-events topic, so nine at most.
        for (EntitlementGroupWithTopic group : this.sessionDetails.groups) {
            mqttClient.subscribeWith()
                    .topicFilter(group.notificationTopic)
                    .noLocal(true)
                    .qos(MqttQos.EXACTLY_ONCE)
                    .send();

            mqttClient.subscribeWith()
                    .topicFilter(group.eventTopic)
                    .noLocal(true)
                    .qos(MqttQos.EXACTLY_ONCE)
                    .send();
        }

        // The user notification topic is subscribed, but routing in handleMqttMessage goes by
        // notificationsRootTopic rather than this topic.
        mqttClient.subscribeWith()
                .topicFilter(this.sessionDetails.mqtt.userNotificationTopic)
                .noLocal(true)
                .qos(MqttQos.EXACTLY_ONCE)
                .send();

        mqttClient.subscribeWith()
                .topicFilter(this.sessionDetails.mqtt.userNotificationEventsTopic)
                .noLocal(true)
                .qos(MqttQos.EXACTLY_ONCE)
                .send();

        if (this.sessionDetails.mqtt.allNotificationEventsTopic != null) {
            mqttClient.subscribeWith()
                    .topicFilter(this.sessionDetails.mqtt.allNotificationEventsTopic)
                    .noLocal(true)
                    .qos(MqttQos.EXACTLY_ONCE)
                    .send();
        }
    }

    /**
     * Routes each incoming publish by topic prefix, and the first match wins: the notifications
     * root, then user events, then all events, then the group event topics. Group events and user
     * events share one handler, and any exception is logged and swallowed.
     */
    private void handleMqttMessage(Mqtt5Publish publish) {
        try {
            byte[] rawPayload = publish.getPayloadAsBytes();
            // Empty payloads, such as the will message, are skipped, as is anything that arrives
            // after disconnect has cleared the session.
            if (rawPayload.length == 0 || this.sessionDetails == null || this.sessionDetails.mqtt == null) {
                return;
            }

            logger.debug("Received message on topic: {}", publish.getTopic());

            // Payloads are taken as UTF-8 JSON text.
            String jsonPayload = new String(rawPayload, StandardCharsets.UTF_8);
            if (publish.getTopic().toString().startsWith(this.sessionDetails.mqtt.notificationsRootTopic)) {
                handleNotificationMessage(jsonPayload);
            } else if (publish.getTopic().toString().startsWith(this.sessionDetails.mqtt.userNotificationEventsTopic)) {
                handleUserNotificationEventMessage(jsonPayload);
            } else if (this.sessionDetails.mqtt.allNotificationEventsTopic != null && publish.getTopic().toString().startsWith(this.sessionDetails.mqtt.allNotificationEventsTopic)) {
                handleAllNotificationEventMessage(jsonPayload);
            } else if (isGroupEventTopic(publish.getTopic().toString())) {
                handleUserNotificationEventMessage(jsonPayload);
            } else {
                logger.warn("Received message on unknown topic: {}", publish.getTopic());
            }
        } catch (Exception e) {
            logger.error("Failed to handle MQTT message: {}", e.getMessage(), e);
        }
    }

    /**
     * True when the topic starts with the event topic of any group; groups with a null event topic
     * are skipped.
     */
    private boolean isGroupEventTopic(String topic) {
        if (this.sessionDetails == null || this.sessionDetails.groups == null) {
            return false;
        }
        return this.sessionDetails.groups.stream()
                .anyMatch(group -> group.eventTopic != null && topic.startsWith(group.eventTopic));
    }

    /**
     * A payload that cannot be parsed is logged and dropped; an exception thrown by a listener
     * also lands in this catch and stops the listeners after it.
     */
    private void handleNotificationMessage(String jsonPayload) {
        try {
            Notification notification = objectMapper.readValue(jsonPayload, Notification.class);
            fireNotification(notification);
        } catch (Exception e) {
            logger.error("Failed to handle notification message: {}", e.getMessage());
        }
    }

    /**
     * Turns the payload into a NotificationEvent for the per-user listeners; parse or listener
     * failures are logged and the message is dropped.
     */
    private void handleUserNotificationEventMessage(String jsonPayload) {
        try {
            NotificationEvent notificationEvent = objectMapper.readValue(jsonPayload, NotificationEvent.class);
            fireNotificationEvent(notificationEvent);
        } catch (Exception e) {
            logger.error("Failed to handle user notification event message: {}", e.getMessage());
        }
    }

    /**
     * Same as the user event handler, but it notifies the global event listeners.
     */
    private void handleAllNotificationEventMessage(String jsonPayload) {
        try {
            NotificationEvent notificationEvent = objectMapper.readValue(jsonPayload, NotificationEvent.class);
            fireGlobalNotificationEvent(notificationEvent);
        } catch (Exception e) {
            logger.error("Failed to handle global notification event message: {}", e.getMessage());
        }
    }

    /**
     * Listeners run in registration order on the calling thread, which for message-driven events
     * is the MQTT client's callback thread.
     */
    protected void fireNotificationEvent(NotificationEvent notificationEvent) {
        notificationEventListeners.forEach(listener -> listener.onNotificationEvent(notificationEvent));
    }

    protected void fireGlobalNotificationEvent(NotificationEvent notificationEvent) {
        globalNotificationEventListeners.forEach(listener -> listener.onGlobalNotificationEvent(notificationEvent));
    }

    protected void fireNotification(Notification notification) {
        notificationListeners.forEach(listener -> listener.onNotification(notification));
    }

    /**
     * Runs at the end of every disconnectInternal, whether or not the session delete succeeded.
     */
    protected void fireDisconnected() {
        disconnectedListeners.forEach(DisconnectedListener::onDisconnected);
    }

    /**
     * Called from handleServerDisconnect before the session is extended.
     */
    protected void fireSessionExpired() {
        sessionExpiredListeners.forEach(SessionExpiredListener::onSessionExpired);
    }

    /**
     * Called only after extendSession returns without throwing.
     */
    protected void fireSessionExtended() {
        sessionExtendedListeners.forEach(SessionExtendedListener::onSessionExtended);
    }

    /**
     * Deletes the session over HTTP, logging but not throwing on failure, then in the finally
     * block always closes the MQTT client (waiting up to 5 seconds), clears the client and
     * session, and fires the disconnected listeners. It throws IllegalStateException before any of
     * this if the session lacks MQTT details.
     */
    private void disconnectInternal() {
        if (this.sessionDetails == null || this.sessionDetails.mqtt == null) {
            throw new IllegalStateException("Invalid session");
        }
        try {
            Response deleteResponse = this.httpRequest.delete("/api/sessions/" + this.sessionDetails.sessionId, null);

            // The service must answer 204 No Content; any other status is reported with the
            // response body in the log.
            if (deleteResponse.code() != 204) {
                assert deleteResponse.body() != null;
                throw new RuntimeException("Failed to delete session: " + deleteResponse.body().string());
            }
        } catch (Exception e) {
            logger.error("Failed to disconnect from MQTT broker: {}", e.getMessage());
        } finally {
            // mqttClient is null when connect failed before building it or an extension failed.
            if (mqttClient != null) {
                try {
                    mqttClient.disconnect().get(5, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger.error("Failed to disconnect from MQTT {}", e.getMessage());
                }
            }
            mqttClient = null;
            // Clearing the session makes the public operations throw IllegalStateException and
            // makes handleMqttMessage ignore late messages.
            sessionDetails = null;

            fireDisconnected();
        }
    }

    /**
     * Does nothing for a 2xx status; otherwise it closes the response and throws. 401 and 403 give
     * a generic authentication message, while other codes carry the status, for example 500
     * "Internal Server Error" gives "Error publishing notification (HTTP 500: Internal Server
     * Error)".
     */
    private void checkResponse(Response response, String failMessage, String failCode ) {
        if (!response.isSuccessful()){
            response.close();
            if (response.code() == 401 || response.code() == 403) {
                throw new RuntimeException("Authentication failed");
            } else {
                logger.error("Response check failure {} {} - {}: {}", failCode, failMessage, response.code(), response.message());
                throw new RuntimeException(failMessage + " (HTTP " + response.code() + ": " + response.message() + ")");
            }
        }
    }

    /**
     * Reacts only when the cause is ConnectionClosedException and ignores every other disconnect
     * cause. If extendSession throws, the session-extended listeners are not fired and the
     * exception leaves this callback.
     */
    private void handleServerDisconnect(MqttClientDisconnectedContext context) {
        if (context.getCause() instanceof ConnectionClosedException) {
            this.fireSessionExpired();
            extendSession();
            this.fireSessionExtended();
        }
    }
    /**
     * Does nothing without a session. Otherwise it closes the old client (ignoring errors), asks
     * the service with a PUT to extend the session, replaces sessionDetails with the reply, and
     * reconnects, which registers handleServerDisconnect again on the new client.
     */
    private void extendSession() {
        if (this.sessionDetails == null) {
            return;
        }
        try {
            // Disconnect from the current MQTT broker
            if (mqttClient != null) {
                try {
                    mqttClient.disconnect().get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // Ignore disconnect errors
                }
                mqttClient = null;
            }

            // Request session extension
            Response extendResponse = this.httpRequest.put("/api/sessions", new ExtendSession(this.sessionDetails.sessionId));
            // Only 200 counts as success; the status code and message are read for the log and
            // exception after the response is closed.
            if (extendResponse.code() != 200) {
                extendResponse.close();
                logger.error("Error during session extend - unexpected status {} {}", extendResponse.code(), extendResponse.message());
                throw new RuntimeException("Error during session extend - unexpected status " + extendResponse.code() + " " + extendResponse.message());
            }
            assert extendResponse.body() != null;
            // The reply replaces all session details, including the MQTT URL, token and topics
            // used by connectToMqtt below.
            this.sessionDetails = objectMapper.readValue(extendResponse.body().string(), CreateSessionResponse.class);

            // Reconnect to the MQTT broker with new details
            connectToMqtt();
        } catch (Exception e) {
            logger.error("Failed to extend session: {}", e.getMessage());
            // Any failure, including a failed reconnect, becomes a RuntimeException whose message
            // includes the original message.
            throw new RuntimeException("Failed to extend session: " + e.getMessage());
        }
    }
}
