/*
 * Starts XraySidecarRunner for an IxroLioService with a one-hop chain whose hop is a local echo
 * server, then speaks SOCKS5 to the returned port by hand. A greeting without authentication is
 * refused, and a username and password greeting with the runner's password is accepted. A CONNECT
 * then succeeds, and bytes come back echoed by the entry. After stop the open client sees its
 * stream end, and neither the SOCKS port nor the forwarder port read from the written config
 * accepts connections.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XraySidecarRunnerTest {
    private IxroLioService service;
    private XraySidecarRunner runner;
    private Network network;
    private ServerSocket entry;

    @Before
    public void setUp() throws IOException {
        // Set before the service is built and cleared in tearDown, so it does not leak into other
        // tests in the JVM.
        System.setProperty("ixrolio.localNet", "127.0.0.1");
        service = Robolectric.buildService(IxroLioService.class).get();
        // Points the app's native library directory at the project's stubs/xray folder, resolved
        // against the working directory.
        service.getApplicationInfo().nativeLibraryDir = new File("stubs/xray").getAbsolutePath();
        // Captured before giveActiveNetworkInternet so the same Network can be asked at the end
        // how many sockets were bound to it.
        network = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
        IxroLioServiceTest.giveActiveNetworkInternet(service);
        runner = new XraySidecarRunner(service);
        // Stands for the physical VLESS entry: echoes whatever the chain sends.
        entry = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts one connection only and copies its input back until the peer closes. The
        // IOException raised when tearDown closes the socket is swallowed, and the thread is a
        // daemon so an unanswered accept cannot hold the JVM open.
        Thread echo = new Thread(() -> {
            try (Socket peer = entry.accept()) {
                peer.getInputStream().transferTo(peer.getOutputStream());
            } catch (IOException ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    @After
    public void tearDown() throws IOException {
        runner.stop();
        entry.close();
        System.clearProperty("ixrolio.localNet");
    }

    @Test
    public void chainRelaysThroughSidecarAndProtectedForwarder() throws Exception {
        // The hop leads to the echo server, and start returns the SOCKS port the runner listens
        // on.
        JSONObject hop = vless("entry.test", entry.getLocalPort());
        int socksPort = runner.start(vless("final.test", 443), Collections.singletonList(hop));
        // The second outbound in the written config is the forwarder, and its port is kept to
        // check that it closes after stop.
        int forwarderPort = new JSONObject(new String(Files.readAllBytes(
                new File(service.getFilesDir(), "xray/config.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("outbounds").getJSONObject(1).getJSONObject("settings").getInt("port");

        // Another app on the device, which has no password, is refused.
        try (Socket stranger = new Socket(InetAddress.getByName("127.0.0.1"), socksPort)) {
            // A five-second read timeout turns a missing reply into a failure instead of a hang.
            stranger.setSoTimeout(5000);
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication). A reply of
            // 0xff in the second byte means no offered method is acceptable.
            stranger.getOutputStream().write(new byte[]{5, 1, 0});
            byte[] method = new byte[2];
            new DataInputStream(stranger.getInputStream()).readFully(method);
            assertEquals((byte) 0xff, method[1]);
        }
        try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), socksPort)) {
            client.setSoTimeout(5000);
            OutputStream out = client.getOutputStream();
            DataInputStream in = new DataInputStream(client.getInputStream());
            // Offers method 2 only, username and password, which the server selects before the
            // subnegotiation below.
            out.write(new byte[]{5, 1, 2});
            byte[] method = new byte[2];
            in.readFully(method);
            byte[] user = XraySidecarRunner.SOCKS_USER.getBytes(StandardCharsets.US_ASCII);
            byte[] password = runner.socksPassword().getBytes(StandardCharsets.US_ASCII);
            // Username and password subnegotiation: version 1, then each field prefixed by a
            // one-byte length, so each must fit in 255 bytes. Status 0 in the reply means
            // accepted.
            out.write(1);
            out.write(user.length);
            out.write(user);
            out.write(password.length);
            out.write(password);
            in.readFully(method);
            assertEquals(0, method[1]);
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, 0, 80});
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            out.write("ping".getBytes(StandardCharsets.US_ASCII));
            byte[] echoed = new byte[4];
            in.readFully(echoed);
            assertArrayEquals("ping".getBytes(StandardCharsets.US_ASCII), echoed);
            // The forwarder dialled through the runner's connector: a protected socket bound to
            // the underlying network.
            assertEquals(1, shadowOf(network).boundSocketCount());
            // The sidecar's log lines reach the runner's reader thread on their own time.
            UiWait.until(() -> ShadowLog.getLogsForTag("XraySidecarRunner").stream()
                    .anyMatch(line -> line.msg.contains("proxy/socks: accepted")));

            // Stopping while the client is still connected must close the relayed connection too.
            runner.stop();
            assertEquals(-1, readOrEnd(client.getInputStream()));
        }
        // Each connect must be refused, which shows that both listeners were closed by stop.
        assertThrows(IOException.class, () -> new Socket(InetAddress.getByName("127.0.0.1"), socksPort).close());
        assertThrows(IOException.class, () -> new Socket(InetAddress.getByName("127.0.0.1"), forwarderPort).close());
    }

    /**
     * A reset counts as end of stream, so a closed relay passes whether the peer sent FIN or RST.
     */
    private static int readOrEnd(InputStream in) {
        try {
            return in.read();
        } catch (IOException reset) {
            return -1;
        }
    }

    /**
     * Both hops share these fields and differ only in host and port.
     */
    private static JSONObject vless(String host, int port) throws Exception {
        return new JSONObject()
                .put("type", "vless").put("server", host).put("server_port", port)
                .put("uuid", "5f1c2a64-9b7e-4d3a-8c21-0e6f4b9d7a13").put("flow", "xtls-rprx-vision")
                .put("tls", new JSONObject().put("server_name", "www.test")
                        .put("utls", new JSONObject().put("fingerprint", "chrome"))
                        .put("reality", new JSONObject().put("public_key", "pk").put("short_id", "ab")));
    }
}
