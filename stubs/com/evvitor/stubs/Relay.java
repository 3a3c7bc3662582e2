/*
 * Part of the stand-in for the notification service: a loopback TCP relay in front of the stand-in
 * broker, one for each session, so that the service can drop a session's MQTT connection at the
 * socket when its lifetime runs out.
 */
package com.evvitor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies bytes both ways between each accepted socket and the broker's port.
 */
class Relay {
    private final ServerSocket serverSocket;
    private final int brokerPort;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    Relay(int brokerPort) throws IOException {
        this.brokerPort = brokerPort;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                Socket broker = new Socket(InetAddress.getLoopbackAddress(), brokerPort);
                sockets.add(client);
                sockets.add(broker);
                start(() -> pump(client, broker));
                start(() -> pump(broker, client));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void pump(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            in.transferTo(out);
        } catch (IOException e) {
            // one side is closed
        } finally {
            closeQuietly(from);
            closeQuietly(to);
            sockets.remove(from);
            sockets.remove(to);
        }
    }

    /**
     * Closes every relayed connection at the socket, without an MQTT DISCONNECT.
     */
    void drop() {
        sockets.forEach(Relay::closeQuietly);
    }

    /**
     * Accepts no more connections; the open ones stay until their ends close them.
     */
    void close() {
        closeQuietly(serverSocket);
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "notification-stub-relay");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
