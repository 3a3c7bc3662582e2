/*
 * Runs the client against one NotificationServiceStub that is shared by the whole class, and
 * against small hand-made session services for the failure cases. Each test gets clients from
 * connect, which routes notifications, targeted events and global events into three queues and
 * records the client so that the AfterEach step disconnects it even when the test fails. Tests act
 * through the client and then wait on a queue with next, so each assertion checks what the stub
 * published over MQTT, not only what the REST call returned. Notifications that a test does not
 * wait for stay in the queues unread, so a test that needs a later message first takes the earlier
 * one.
 */
package com.evvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvitor.stubs.NotificationServiceStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class CloudNotificationAPITest {
    /**
     * Shared by every test; it is started once before any test and stopped after all of them.
     */
    private static NotificationServiceStub stub;
    /**
     * Built from the port the stub actually bound, because the stub is asked for port 0.
     */
    private static String url;

    /** A platform of its own for each test, so that no test sees another's notifications. */
    private final String platformId = UUID.randomUUID().toString();
    /**
     * Holds every client that connect made in this test, so that disconnect can close each of them
     * afterwards.
     */
    private final List<CloudNotificationAPI> apis = new ArrayList<>();
    /**
     * Filled on the client's callback threads; a blocking queue lets a test wait with a timeout
     * instead of sleeping.
     */
    private final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();
    private final BlockingQueue<NotificationEvent> events = new LinkedBlockingQueue<>();
    /**
     * Receives events through the global-event callback, kept apart from the targeted events so a
     * test can tell which path delivered an event.
     */
    private final BlockingQueue<NotificationEvent> globalEvents = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 gives a free port, and 3600 seconds keeps sessions alive for the whole run, so no
        // test sees an expiry; group1 is added to all-users, so every user is in two groups.
        stub = new NotificationServiceStub(0, 3600, List.of("group1"));
        url = "http://localhost:" + stub.getPort();
    }

    @AfterAll
    static void stopService() {
        stub.stop();
    }

    @AfterEach
    void disconnect() {
        // Some tests have already disconnected a client, so this relies on disconnect being
        // callable a second time, which disconnectEndsTheSession asserts.
        apis.forEach(CloudNotificationAPI::disconnect);
    }

    private CloudNotificationAPI connect(ConnectParameters connectParameters) throws CloudNotificationAPIError {
        CloudNotificationAPI api = new CloudNotificationAPI(new CloudNotificationSettings(url));
        api.connect(connectParameters);
        // Callbacks are set after connect returns, but before the test raises anything, so no
        // message a test waits for is published before they exist.
        api.onNotification(notifications::add);
        api.onNotificationEvent(events::add);
        api.onGlobalNotificationEvent(globalEvents::add);
        apis.add(api);
        return api;
    }

    private CloudNotificationAPI connect(String user) throws CloudNotificationAPIError {
        // Every user in a test shares the same platform and source, and the stub derives the
        // organisation from the platform, so all of them see each other's group traffic and
        // nothing from other tests.
        return connect(new ConnectParameters(platformId, "desktop-1", new ConnectParameters.BasicAuthenticationParameters(user, "secret")));
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll gives null after ten seconds; the assertion turns that into a clear failure instead
        // of a NullPointerException further on.
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item, "nothing arrived in time");
        return item;
    }

    private static String raise(CloudNotification api, Object payload) throws RaiseNotificationException {
        // Targets only the group all-users and no user, so the stub publishes one notification per
        // raise, on that group's topic.
        return api.raiseNotification(new NotificationOptions("corr-1", new NotificationTargets(new String[]{"all-users"}, new String[]{})), payload);
    }

    @Test
    void raiseWithBasicAuthenticationArrivesThroughGroupAndUser() throws Exception {
        CloudNotificationAPI api = connect("alice");
        // Alice is targeted twice, through all-users and by name, and the stub publishes once per
        // group and once per user, so two notifications with the same id are expected.
        String id = api.raiseNotification(new NotificationOptions("corr-1",
                new NotificationTargets(new String[]{"all-users"}, new String[]{"alice"})), Map.of("title", "hello"));

        // The loop does not depend on which of the two copies arrives first.
        for (int i = 0; i < 2; i++) {
            Notification notification = next(notifications);
            assertEquals("new", notification.action);
            assertEquals(id, notification.notificationId);
            assertEquals(Map.of("title", "hello"), notification.payload);
        }
    }

    @Test
    void raiseWithJwtAuthenticationWorksAsTheTokensUser() throws Exception {
        // Builds only the claims part of the token, base64url without padding, because the stub
        // reads the sub claim from the second dot-separated part and checks no signature.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"carol\"}".getBytes(StandardCharsets.UTF_8));
        CloudNotificationAPI api = connect(new ConnectParameters(platformId, "desktop-1",
                new ConnectParameters.JwtAuthenticationParameters(() -> "eyJhbGciOiJub25lIn0." + claims + ".", "auth-1")));

        // Only carol is targeted, with no group, so exactly one notification arrives, and its
        // target shows which user the token made the caller.
        String id = api.raiseNotification(new NotificationOptions("corr-1", new NotificationTargets(new String[]{}, new String[]{"carol"})), "hi");

        Notification notification = next(notifications);
        assertEquals(id, notification.notificationId);
        assertEquals("carol", notification.target);
    }

    @Test
    void updateArrivesWithTheNewPayload() throws Exception {
        CloudNotificationAPI api = connect("alice");
        String id = raise(api, "first");
        // Consumes the "new" notification so that the next one taken is the update.
        next(notifications);

        api.updateNotification(id, new NotificationUpdateOptions(), "second");

        Notification notification = next(notifications);
        assertEquals("update", notification.action);
        assertEquals("second", notification.payload);
    }

    @Test
    void deleteReportsKnownAndUnknownIds() throws Exception {
        CloudNotificationAPI api = connect("alice");
        String id = raise(api, "first");
        next(notifications);

        // One id is real and one is not; the stub puts each id in either success or failed, so
        // each list should hold exactly one id.
        DeleteNotificationResponse response = api.deleteNotification(new String[]{id, "unknown-id"});

        assertEquals(List.of(id), response.success.stream().map(result -> result.notificationId).collect(Collectors.toList()));
        assertEquals(List.of("unknown-id"), response.failed.stream().map(result -> result.notificationId).collect(Collectors.toList()));
        // Only the real id yields a delete notification, so it is the only one expected after the
        // "new" one already taken.
        Notification notification = next(notifications);
        assertEquals("delete", notification.action);
        assertEquals(id, notification.notificationId);
    }

    @Test
    void eventWithoutTargetsReachesTheRaiserAndEveryone() throws Exception {
        CloudNotificationAPI api = connect("alice");
        String id = raise(api, "first");

        // Empty event options give the event no targets; the stub then publishes it to the
        // all-events topic and to the raiser's own user event topic, so one copy goes to each
        // queue.
        api.postNotificationEvent(id, "test", "clicked", Map.of("name", "Alex"), new NotificationEventOptions());

        for (NotificationEvent event : List.of(next(events), next(globalEvents))) {
            assertEquals(id, event.notificationId);
            assertEquals("test", event.category);
            assertEquals("clicked", event.type);
            assertEquals(Map.of("name", "Alex"), event.payload);
        }
    }

    @Test
    void notificationAndEventWithoutPayloadPrint() throws Exception {
        CloudNotificationAPI api = connect("alice");
        // Raising with a null payload must still give a notification whose text form prints the
        // payload as null.
        String id = raise(api, null);
        assertTrue(next(notifications).toString().contains("payload='null'"));

        api.postNotificationEvent(id, "test", "clicked", null, new NotificationEventOptions());
        assertTrue(next(events).toString().contains("payload='null'"));
    }

    @Test
    void removeFromNotificationCenterSendsCloseToTheGroup() throws Exception {
        CloudNotificationAPI raiser = connect("alice");
        String id = raise(raiser, "first");
        // Only bob listens now, and he gets events through the group's topic alone.
        raiser.disconnect();
        CloudNotificationAPI api = connect("bob");

        // The event is sent to the group all-users, which bob belongs to, so it reaches him
        // although he did not raise the notification.
        api.removeFromNotificationCenter(id, new NotificationTargets(new String[]{"all-users"}, new String[]{}));

        NotificationEvent event = next(events);
        assertEquals("notification-closed", event.type);
        assertEquals(id, event.notificationId);
    }

    @Test
    void reminderIsSetThenCancelled() throws Exception {
        CloudNotificationAPI api = connect("alice");
        String id = raise(api, "first");
        NotificationTargets targets = new NotificationTargets(new String[]{"all-users"}, new String[]{});

        // Date(0) is the epoch, so the expected reminder payload below carries
        // 1970-01-01T00:00:00.000Z, formatted with milliseconds and a Z suffix.
        api.setReminder(id, targets, new Date(0), Map.of("title", "hello"));
        api.cancelReminder(id, targets);

        // The created and removed events are expected in the order the two calls were made.
        NotificationEvent created = next(events);
        assertEquals("notification-reminder-created", created.type);
        assertEquals(Map.of("reminderDate", "1970-01-01T00:00:00.000Z", "notification", Map.of("title", "hello")), created.payload);
        assertEquals("notification-reminder-removed", next(events).type);
    }

    private List<String> query(CloudNotification api, NotificationQueryOptions options) throws RaiseNotificationException {
        // Passes no page limit and no page start; the stub then returns up to ten matches from the
        // first cursor.
        return api.getQuery().Execute(options, null, null).data.stream().map(result -> result.notificationId).collect(Collectors.toList());
    }

    @Test
    void queryFiltersAndPages() throws Exception {
        CloudNotificationAPI api = connect("alice");
        // Payloads carry title, appId and a numeric date; the stub filters by that date instead of
        // the raise time, so 1000, 2000 and 3000 decide the date filter below.
        String a = raise(api, Map.of("title", "A", "appId", "app-1", "date", 1000));
        String b = raise(api, Map.of("title", "B", "appId", "app-2", "date", 2000));
        String c = raise(api, Map.of("title", "C", "appId", "app-2", "date", 3000));

        NotificationQueryOptions options = new NotificationQueryOptions();
        options.titles = List.of("B");
        // Results come back in raise order, which the stub keeps through increasing cursors.
        assertEquals(List.of(b), query(api, options));
        options = new NotificationQueryOptions();
        options.appIds = List.of("app-2");
        assertEquals(List.of(b, c), query(api, options));
        options = new NotificationQueryOptions();
        options.notificationIds = List.of(a, c);
        assertEquals(List.of(a, c), query(api, options));
        options = new NotificationQueryOptions();
        options.dateFrom = 1500L;
        options.dateTo = 2500L;
        // Only b's date 2000 lies within 1500 to 2500; a at 1000 and c at 3000 fall outside.
        assertEquals(List.of(b), query(api, options));

        api.deleteNotification(a);
        // After the delete, a is inactive, so it is left out unless inactive notifications are
        // asked for.
        assertEquals(List.of(b, c), query(api, new NotificationQueryOptions()));
        options = new NotificationQueryOptions();
        options.options.includeInactive = true;
        assertEquals(List.of(a, b, c), query(api, options));

        // With a limit of one, the active matches b and c give b first, and nextPage holds c's
        // cursor because c is the match just past the limit.
        NotificationQueryResults first = api.getQuery().Execute(new NotificationQueryOptions(), 1, null);
        // Starting at c's cursor leaves only c, which fits within the limit, so no further page is
        // reported.
        NotificationQueryResults second = api.getQuery().Execute(new NotificationQueryOptions(), 1, first.pageInfo.nextPage);
        assertEquals(List.of(b, c), List.of(first.data.get(0).notificationId, second.data.get(0).notificationId));
        assertTrue(first.pageInfo.hasNextPage);
        assertFalse(second.pageInfo.hasNextPage);
    }

    @Test
    void disconnectEndsTheSession() throws Exception {
        CloudNotificationAPI api = connect("alice");
        CountDownLatch disconnected = new CountDownLatch(1);
        // Registered after connect, so only the disconnect below can trigger it.
        api.onDisconnected(disconnected::countDown);

        api.disconnect();

        assertTrue(disconnected.await(10, TimeUnit.SECONDS));
        // After disconnect, a raise must fail with IllegalStateException instead of reaching the
        // service.
        assertThrows(IllegalStateException.class, () -> raise(api, "late"));
        // A second disconnect on a closed client must not throw.
        api.disconnect();
    }

    /** A service that answers session creation with the given broker URL and records each method. */
    private static HttpServer sessionService(String brokerUrl, List<String> methods) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/sessions", exchange -> {
            methods.add(exchange.getRequestMethod());
            byte[] body = ("{\"sessionId\":\"s1\",\"groups\":[],\"mqtt\":{\"url\":\"" + brokerUrl + "\",\"token\":\"t\",\"lastWillTopic\":\"w\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(201, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void brokerUrlIsFollowedAndAFailedSetupStillDisconnects() throws Exception {
        List<String> methods = new CopyOnWriteArrayList<>();
        ConnectParameters parameters = new ConnectParameters(platformId, "desktop-1", new ConnectParameters.BasicAuthenticationParameters("alice", "secret"));
        try (ServerSocket broker = new ServerSocket(0)) {
            // The plain socket stands in for a broker: it accepts one connection, reads only its
            // first byte and then closes, so the client's connection attempt cannot complete.
            CompletableFuture<Integer> firstByte = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = broker.accept()) {
                    return socket.getInputStream().read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            HttpServer service = sessionService("wss://localhost:" + broker.getLocalPort() + "/mqtt", methods);
            try {
                CloudNotificationAPI api = new CloudNotificationAPI(new CloudNotificationSettings("http://localhost:" + service.getAddress().getPort()));
                assertThrows(CloudNotificationAPIError.class, () -> api.connect(parameters));
                // 0x16 opens a TLS handshake; a plain WebSocket upgrade would start with "GET".
                assertEquals(0x16, firstByte.get(10, TimeUnit.SECONDS));
                // Disconnecting after a failed setup must not throw.
                api.disconnect();
            } finally {
                service.stop(0);
            }
        }

        // Drops the methods the first service recorded so that only the second service's calls are
        // checked.
        methods.clear();
        HttpServer service = sessionService("tcp://localhost/mqtt", methods);
        try {
            CloudNotificationAPI api = new CloudNotificationAPI(new CloudNotificationSettings("http://localhost:" + service.getAddress().getPort()));
            // The session is created, then connecting to this broker URL fails, leaving a session
            // that disconnect must still end.
            assertThrows(CloudNotificationAPIError.class, () -> api.connect(parameters));
            CountDownLatch disconnected = new CountDownLatch(1);
            api.onDisconnected(disconnected::countDown);

            api.disconnect();

            // Checked at once, without waiting, so the callback must have run before disconnect
            // returned.
            assertEquals(0, disconnected.getCount());
            // The failed client still deletes the session it created, so the service sees exactly
            // a POST followed by a DELETE.
            assertEquals(List.of("POST", "DELETE"), methods);
        } finally {
            service.stop(0);
        }
    }

    @Test
    void failuresAreReported() throws Exception {
        int closedPort;
        // Binding and closing a socket yields a port with nothing listening, so the connection
        // attempt below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CloudNotificationAPI unreachable = new CloudNotificationAPI(new CloudNotificationSettings("http://localhost:" + closedPort));
        CloudNotificationAPIError error = assertThrows(CloudNotificationAPIError.class, () -> unreachable.connect(
                new ConnectParameters(platformId, "desktop-1", new ConnectParameters.BasicAuthenticationParameters("alice", "secret"))));
        // An unreachable service must be reported with the error code ERR_CONNECT.
        assertEquals("ERR_CONNECT", error.getErrorCode());

        CloudNotificationAPI api = connect("alice");
        // The stub answers an unknown id with 404 for both update and event, and the client must
        // turn each into RaiseNotificationException.
        assertThrows(RaiseNotificationException.class, () -> api.updateNotification("unknown-id", new NotificationUpdateOptions(), "x"));
        assertThrows(RaiseNotificationException.class, () -> api.postNotificationEvent("unknown-id", "test", "test", "x", new NotificationEventOptions()));
    }

    @Test
    void exampleRunsTypedCommands() throws Exception {
        String commands = String.join("\n", "p all-users:alice", "p all-users", "u", "e", "ncc-g", "sr last:60", "cr",
                "query 1", "query 1:next", "d", "p", "sr last:soon", "q") + "\n";
        // The console streams are saved first and restored in the finally block, so later tests
        // keep their normal console even when this one fails.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            // Error output goes to the same buffer, so messages printed to standard error can also
            // be checked below.
            System.setErr(System.out);
            // Example reads commands until its input ends.
            assertThrows(NoSuchElementException.class, () -> Example.main(new String[]{url, platformId, "desktop-1", "basic", "alice", "secret"}));
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }

        String output = printed.toString(StandardCharsets.UTF_8);
        for (String line : List.of("Notification raised with id", "Notification updated", "Notification event posted",
                "Notification removed from notification center", "Reminder set for notification", "Reminder cancelled for notification",
                "\"hasNextPage\" : true", "\"hasNextPage\" : false", "Notification deleted with response",
                "Please provide a command argument", "Invalid seconds format: soon", "DISCONNECTED")) {
            // The message includes the whole output, so a failure shows what Example actually
            // printed.
            assertTrue(output.contains(line), "missing: " + line + " in\n" + output);
        }
    }
}
