/*
 * Accepts TCP clients on a loopback port and relays each one to an upstream channel obtained from
 * the supplied Connector. The selector thread accepts a client and hands it to the bounded dial
 * pool. A dial thread blocks in the connector, then queues the connected pair and wakes the
 * selector. The selector thread registers the pair and moves bytes both ways through two fixed
 * buffers. start() must run before any client arrives, and close() may run from any thread,
 * including the selector thread's own cleanup. The connections set, the connected queue and the
 * closed flag are the state shared across threads.
 */
package com.ixrolio.user;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loopback TCP listener that relays each client to a protected upstream channel.
 * Upstream connects block on dial threads; both directions of every connection are relayed on
 * one selector thread.
 */
final class ProtectedTcpForwarder {
    /** Connects in flight at once. A client accepted while all are busy is rejected. */
    private static final int MAX_DIALS = 16;
    /**
     * Each connection allocates two buffers of this size, one per direction, so a live connection
     * holds 64 KiB of buffer space.
     */
    private static final int BUFFER_BYTES = 32 * 1024;

    /**
     * The connector creates upstream channels through this opener so that a connection closed
     * mid-dial can also close the channel still being connected.
     */
    interface ChannelOpener {
        SocketChannel open() throws IOException;
    }

    interface Connector {
        SocketChannel connect(int timeoutMillis, ChannelOpener opener) throws IOException;
    }

    private final Connector connector;
    private final int connectTimeoutMillis;
    /**
     * Built on a concurrent map because the selector thread adds to it, close() removes from any
     * thread, and close() iterates it while others change it.
     */
    private final Set<Connection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Connected pairs that the selector thread still has to register. */
    private final ConcurrentLinkedQueue<Connection> connected = new ConcurrentLinkedQueue<>();
    /**
     * Counters only ever increase; connector and selector failures that happen after close() are
     * not counted.
     */
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong connectorFailures = new AtomicLong();
    private final AtomicLong selectorFailures = new AtomicLong();
    /**
     * These four are set once by start() and read by close() under the instance lock.
     */
    private ThreadPoolExecutor dialers;
    private Selector selector;
    private ServerSocketChannel server;
    private Thread loop;
    private volatile boolean closed;

    ProtectedTcpForwarder(Connector connector, int connectTimeoutMillis) {
        if (connector == null) throw new IllegalArgumentException("connector is required");
        this.connector = connector;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    /** Listens on 127.0.0.1 and returns the port. */
    synchronized int start() throws IOException {
        // A closed forwarder cannot be restarted, and a repeated start() returns the port already
        // bound.
        if (closed) throw new IOException("Protected forwarder is closed");
        if (server != null) return server.socket().getLocalPort();
        Selector opened = Selector.open();
        ServerSocketChannel listener = null;
        try {
            listener = ServerSocketChannel.open();
            // Port 0 lets the system choose a free port, and the backlog is 64 pending clients.
            listener.socket().bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 64);
            listener.configureBlocking(false);
            listener.register(opened, SelectionKey.OP_ACCEPT);
        } catch (IOException | RuntimeException failure) {
            // Both are closed and the fields stay null, so a failed start leaks nothing and can be
            // retried.
            closeQuietly(listener);
            closeQuietly(opened);
            throw failure;
        }
        selector = opened;
        server = listener;
        // With no core threads and a SynchronousQueue, nothing waits in a queue: execute either
        // hands the task to one of at most 16 threads or throws. Idle threads end after 30
        // seconds.
        dialers = new ThreadPoolExecutor(0, MAX_DIALS, 30L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "ixrolio-forwarder-dial");
                    thread.setDaemon(true);
                    return thread;
                });
        // A copy the lambda can capture, since the local variable was reassigned in the try block.
        ServerSocketChannel accepting = listener;
        loop = new Thread(() -> runSelector(opened, accepting), "ixrolio-forwarder");
        loop.setDaemon(true);
        loop.start();
        return listener.socket().getLocalPort();
    }

    /** Clients accepted and not yet closed, dialing or relaying. */
    int activeConnectionCount() {
        return connections.size();
    }

    /** Stops accepting and closes every channel. Safe to call more than once, from any thread. */
    void close() {
        ThreadPoolExecutor workers;
        Selector loopSelector;
        ServerSocketChannel listener;
        Thread loopThread;
        synchronized (this) {
            // Only the first caller proceeds, so the channels are closed at most once.
            if (closed) return;
            closed = true;
            workers = dialers;
            loopSelector = selector;
            listener = server;
            loopThread = loop;
        }
        closeQuietly(listener);
        for (Connection connection : connections) connection.close();
        // shutdownNow interrupts the dial threads, and each connection closed above has already
        // closed the channels it opened.
        if (workers != null) workers.shutdownNow();
        if (loopSelector != null) loopSelector.wakeup();
        // Registered channels are released when the selector closes, so the port is free only
        // after the selector thread has ended.
        if (loopThread != null && loopThread != Thread.currentThread()) {
            try {
                loopThread.join(1000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    long rejectedConnectionCount() {
        return rejected.get();
    }

    long connectorFailureCount() {
        return connectorFailures.get();
    }

    long selectorFailureCount() {
        return selectorFailures.get();
    }

    private void runSelector(Selector loopSelector, ServerSocketChannel listener) {
        try {
            while (!closed) {
                try {
                    // This blocks until a key is ready or until dial() or close() calls wakeup().
                    loopSelector.select();
                } catch (IOException | RuntimeException broken) {
                    // A selector that cannot select is not recovered; the forwarder shuts down.
                    if (!closed) selectorFailures.incrementAndGet();
                    break;
                }
                Connection ready;
                while ((ready = connected.poll()) != null) ready.register(loopSelector);
                Iterator<SelectionKey> keys = loopSelector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The key is removed from the selected set, or it would be handled again on
                    // the next pass.
                    keys.remove();
                    if (!key.isValid()) continue;
                    try {
                        if (key.isAcceptable()) {
                            accept(listener);
                        } else {
                            ((Connection) key.attachment()).relay(key);
                        }
                    } catch (IOException | RuntimeException failure) {
                        // After close() the error is expected, so the loop stops; the outer loop
                        // then sees closed and exits.
                        if (closed) break;
                        selectorFailures.incrementAndGet();
                        if (key.attachment() instanceof Connection) {
                            ((Connection) key.attachment()).close();
                        }
                    }
                }
            }
        } finally {
            // close() returns early if another thread closed first, so the loop below closes any
            // connection added meanwhile. Closing the selector releases the registered channels.
            close();
            for (Connection connection : connections) connection.close();
            closeQuietly(loopSelector);
        }
    }

    private void accept(ServerSocketChannel listener) throws IOException {
        SocketChannel client;
        // The listener is non-blocking, so accept returns null once no client is pending. One
        // ready event therefore drains every pending client.
        while ((client = listener.accept()) != null) {
            Connection connection = new Connection(client);
            if (closed) {
                rejected.incrementAndGet();
                connection.close();
                continue;
            }
            connections.add(connection);
            try {
                dialers.execute(() -> dial(connection));
            } catch (RejectedExecutionException full) {
                // With 16 dials in progress, a 17th client is closed at once and counted as
                // rejected.
                rejected.incrementAndGet();
                connection.close();
            }
        }
    }

    /** Runs on a dial thread: the connector blocks here, never on the selector thread. */
    private void dial(Connection connection) {
        SocketChannel upstream = null;
        try {
            upstream = connector.connect(connectTimeoutMillis, connection::open);
            if (upstream == null || !upstream.isConnected()) {
                throw new IOException("Connector returned no connected channel");
            }
            connection.adopt(upstream);
            // Both channels stay blocking while connecting, then switch to non-blocking, which
            // selector registration requires.
            upstream.configureBlocking(false);
            connection.client.configureBlocking(false);
            connected.add(connection);
            Selector loopSelector = selector;
            if (loopSelector != null) loopSelector.wakeup();
        } catch (IOException | RuntimeException failure) {
            // A failure after the forwarder or this client was closed is most likely caused by
            // that close, so it is not counted.
            if (!closed && !connection.isClosed()) connectorFailures.incrementAndGet();
            closeQuietly(upstream);
            connection.close();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** One client and its upstream. Buffers and keys are touched only on the selector thread. */
    private final class Connection {
        final SocketChannel client;
        /**
         * Holds every channel made by open() or given to adopt(); close() closes each of them.
         */
        private final List<SocketChannel> opened = new ArrayList<>(4);
        /**
         * Both buffers stay in write mode, so position is the number of bytes still waiting to be
         * written to the other side.
         */
        private final ByteBuffer toUpstream = ByteBuffer.allocate(BUFFER_BYTES);
        private final ByteBuffer toClient = ByteBuffer.allocate(BUFFER_BYTES);
        private SocketChannel upstream;
        private SelectionKey clientKey;
        private SelectionKey upstreamKey;
        /**
         * The eof flags record a read of -1 from that side. The shut flags record that
         * shutdownOutput was sent to that side.
         */
        private boolean clientEof;
        private boolean upstreamEof;
        private boolean upstreamShut;
        private boolean clientShut;
        private boolean closed;

        Connection(SocketChannel client) {
            this.client = client;
        }

        /** The opener handed to the connector: an unconnected, blocking channel. */
        SocketChannel open() throws IOException {
            SocketChannel channel = SocketChannel.open();
            // Because this lock is shared with close(), a new channel is either recorded before
            // close() copies the list or closed right here.
            synchronized (this) {
                if (!closed) {
                    opened.add(channel);
                    return channel;
                }
            }
            closeQuietly(channel);
            throw new IOException("Protected forwarder connection is closed");
        }

        synchronized void adopt(SocketChannel channel) throws IOException {
            if (closed) throw new IOException("Protected forwarder connection is closed");
            // The connector may also return a channel it did not make through the opener; it is
            // recorded so close() releases it.
            if (!opened.contains(channel)) opened.add(channel);
            upstream = channel;
        }

        synchronized boolean isClosed() {
            return closed;
        }

        void register(Selector loopSelector) {
            try {
                // Interest starts at 0 and is set by updateInterest(); attaching this lets
                // runSelector pass either key back to this connection.
                clientKey = client.register(loopSelector, 0, this);
                upstreamKey = upstream.register(loopSelector, 0, this);
                updateInterest();
            } catch (IOException | RuntimeException closedMeanwhile) {
                // Registration fails if a channel was closed by another thread in the meantime.
                close();
            }
        }

        /**
         * Only the ready side is read, but both directions are flushed, because a write event on
         * either key only needs its pending bytes sent.
         */
        void relay(SelectionKey key) {
            try {
                if (key.isReadable()) {
                    if (key == clientKey) {
                        clientEof |= client.read(toUpstream) < 0;
                    } else {
                        upstreamEof |= upstream.read(toClient) < 0;
                    }
                }
                upstreamShut = flush(toUpstream, upstream, clientEof, upstreamShut);
                clientShut = flush(toClient, client, upstreamEof, clientShut);
                // Both directions have been half-closed after a full drain, so nothing is left to
                // relay.
                if (upstreamShut && clientShut) {
                    close();
                } else {
                    updateInterest();
                }
            } catch (IOException peerFailed) {
                close();
            }
        }

        /** Writes what is buffered; passes the end of stream on once the buffer is empty. */
        private boolean flush(ByteBuffer buffer, SocketChannel target, boolean sourceEof,
                              boolean shut) throws IOException {
            // A write may be partial, so compact keeps the rest at the front: with 100 bytes
            // buffered and 60 written, 40 remain and position becomes 40.
            if (buffer.position() > 0) {
                buffer.flip();
                target.write(buffer);
                buffer.compact();
            }
            // The end of stream is passed on only after every buffered byte is written, so the
            // peer never loses trailing data.
            if (sourceEof && !shut && buffer.position() == 0) {
                target.socket().shutdownOutput();
                return true;
            }
            return shut;
        }

        private void updateInterest() {
            // A side is read only while its buffer has room and written only while bytes are
            // pending. A full toUpstream stops reads from the client until upstream drains it,
            // which applies backpressure.
            clientKey.interestOps((!clientEof && toUpstream.hasRemaining() ? SelectionKey.OP_READ : 0)
                    | (toClient.position() > 0 ? SelectionKey.OP_WRITE : 0));
            upstreamKey.interestOps((!upstreamEof && toClient.hasRemaining() ? SelectionKey.OP_READ : 0)
                    | (toUpstream.position() > 0 ? SelectionKey.OP_WRITE : 0));
        }

        void close() {
            List<SocketChannel> channels;
            synchronized (this) {
                // The list is copied under the lock and the channels are closed outside it, so
                // open() is not held up by slow closes.
                if (closed) return;
                closed = true;
                channels = new ArrayList<>(opened);
            }
            connections.remove(this);
            closeQuietly(client);
            for (SocketChannel channel : channels) closeQuietly(channel);
        }
    }
}
