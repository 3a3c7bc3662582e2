/*
 * Stand-in for the notification service's MQTT 5 broker: an embedded HiveMQ Community Edition with
 * one WebSocket listener on loopback. It is not the real service's broker.
 */
package com.evvitor.stubs;

import com.hivemq.embedded.EmbeddedExtension;
import com.hivemq.embedded.EmbeddedHiveMQ;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extension.sdk.api.services.subscription.SubscriptionStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Embedded broker that lets in only clients whose MQTT username is a token the service handed out,
 * and publishes the service's messages through its extension.
 */
class Broker implements ExtensionMain {
    private final EmbeddedHiveMQ hiveMQ;
    private final Predicate<String> validToken;
    private volatile PublishService publishService;
    private volatile ClientService clientService;
    private volatile SubscriptionStore subscriptionStore;

    /**
     * @param port       WebSocket port on 127.0.0.1, path /mqtt
     * @param validToken tells whether a token belongs to a live session
     */
    Broker(int port, Predicate<String> validToken) throws Exception {
        this.validToken = validToken;
        Path folder = Files.createTempDirectory("notification-stub-broker");
        Files.writeString(folder.resolve("config.xml"), "<hivemq><listeners><websocket-listener>"
                + "<port>" + port + "</port><bind-address>127.0.0.1</bind-address><path>/mqtt</path>"
                + "<subprotocols><subprotocol>mqtt</subprotocol></subprotocols>"
                + "</websocket-listener></listeners>"
                + "<persistence><mode>in-memory</mode></persistence>"
                + "<anonymous-usage-statistics><enabled>false</enabled></anonymous-usage-statistics></hivemq>");
        hiveMQ = EmbeddedHiveMQ.builder()
                .withConfigurationFolder(folder)
                .withDataFolder(Files.createDirectories(folder.resolve("data")))
                .withExtensionsFolder(Files.createDirectories(folder.resolve("extensions")))
                .withEmbeddedExtension(EmbeddedExtension.builder()
                        .withId("notification-stub").withName("notification-stub").withVersion("1")
                        .withExtensionMain(this).build())
                .build();
        hiveMQ.start().join();
    }

    @Override
    public void extensionStart(ExtensionStartInput input, ExtensionStartOutput output) {
        publishService = Services.publishService();
        clientService = Services.clientService();
        subscriptionStore = Services.subscriptionStore();
        Services.securityRegistry().setAuthenticatorProvider(providerInput -> (SimpleAuthenticator) (authInput, authOutput) -> {
            if (authInput.getConnectPacket().getUserName().filter(validToken).isPresent()) {
                authOutput.authenticateSuccessfully();
            } else {
                authOutput.failAuthentication();
            }
        });
    }

    @Override
    public void extensionStop(ExtensionStopInput input, ExtensionStopOutput output) {
    }

    /**
     * Publishes a JSON text and waits until the broker has taken it.
     */
    void publish(String topic, String json) {
        publishService.publish(Builders.publish().topic(topic).qos(Qos.EXACTLY_ONCE)
                .payload(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8))).build()).join();
    }

    /**
     * Waits, two seconds at most, until a connected client has made at least the given number of
     * subscriptions: the client library sends them after it connects without waiting for them.
     */
    void awaitSubscriptions(String clientId, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        while (clientService.isClientConnected(clientId).join()
                && subscriptionStore.getSubscriptions(clientId).join().size() < count
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    void stop() {
        hiveMQ.stop().join();
    }
}
