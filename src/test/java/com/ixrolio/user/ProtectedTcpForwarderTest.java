/*
 * Uses a connector that opens and closes its upstream and then throws. The forwarder must close
 * the accepted client, which reads -1, count one connector failure and keep no active connection.
 * close is called twice to show that repeating it does not throw.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class ProtectedTcpForwarderTest {
    @Test
    public void connectorFailureIsCountedAndClosesClient() throws Exception {
        ProtectedTcpForwarder forwarder = new ProtectedTcpForwarder((timeoutMillis, opener) -> {
            opener.open().close();
            throw new IOException("upstream refused");
        }, 3000);
        int port = forwarder.start();
        try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            client.setSoTimeout(3000);
            assertEquals(-1, client.getInputStream().read());
        }
        assertEquals(1, forwarder.connectorFailureCount());
        assertEquals(0, forwarder.activeConnectionCount());
        assertEquals(0, forwarder.selectorFailureCount());
        forwarder.close();
        forwarder.close();
    }
}
