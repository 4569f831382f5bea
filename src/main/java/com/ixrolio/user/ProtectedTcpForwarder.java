package com.ixrolio.user;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Loopback TCP listener that relays each client to a protected upstream channel (CHAINED ROUTE).
 */
final class ProtectedTcpForwarder {
    interface ChannelOpener {
        SocketChannel open() throws IOException;
    }

    interface Connector {
        SocketChannel connect(int timeoutMillis, ChannelOpener opener) throws IOException;
    }

    ProtectedTcpForwarder(Connector connector, int connectTimeoutMillis) {
    }

    int start() throws IOException {
        throw new IOException("not implemented");
    }

    int activeConnectionCount() {
        return 0;
    }

    void close() {
    }

    long rejectedConnectionCount() {
        return 0;
    }

    long connectorFailureCount() {
        return 0;
    }

    long selectorFailureCount() {
        return 0;
    }
}
