/*
 * Checks that a client keeps working when its session expires, using a stub whose sessions last
 * only two seconds and which has no extra groups. The stub marks an expired session, drops its
 * MQTT connection and stops accepting its token. The test waits for the client to report the
 * expiry and then the extension, in that order, and then raises a notification to show that
 * delivery still works afterwards.
 */
package com.evvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvitor.stubs.NotificationServiceStub;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SessionExpiryTest {

    @Test
    void expiredSessionIsExtendedAndStillDelivers() throws Exception {
        // Two seconds makes the first expiry happen soon after connect, well within the
        // twenty-second wait below.
        NotificationServiceStub stub = new NotificationServiceStub(0, 2, List.of());
        CloudNotificationAPI api = new CloudNotificationAPI(new CloudNotificationSettings("http://localhost:" + stub.getPort()));
        try {
            api.connect(new ConnectParameters("platform-1", "desktop-1", new ConnectParameters.BasicAuthenticationParameters("alice", "secret")));
            BlockingQueue<String> happened = new LinkedBlockingQueue<>();
            CountDownLatch extended = new CountDownLatch(1);
            api.onSessionExpired(() -> happened.add("expired"));
            api.onSessionExtended(() -> {
                happened.add("extended");
                extended.countDown();
            });
            BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();
            api.onNotification(notifications::add);

            assertTrue(extended.await(20, TimeUnit.SECONDS));
            // Both entries have already been added once the latch opens, so take returns at once
            // and gives them in the order they happened.
            assertEquals(List.of("expired", "extended"), List.of(happened.take(), happened.take()));

            // Raised only after the extension, so delivery has to use the renewed session and its
            // new token.
            String id = api.raiseNotification(new NotificationOptions("corr-1", new NotificationTargets(new String[]{"all-users"}, new String[]{})), "after");
            Notification notification = notifications.poll(10, TimeUnit.SECONDS);
            assertNotNull(notification);
            assertEquals(id, notification.notificationId);
        } finally {
            // Runs even when an assertion fails, so the client and this test's own stub never
            // outlive the test.
            api.disconnect();
            stub.stop();
        }
    }
}
