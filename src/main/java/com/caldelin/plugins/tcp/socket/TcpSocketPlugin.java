/*
 * Exposes raw TCP client and server sockets to the web layer as plugin calls that refer to sockets
 * by integer ids. The connect, listen and accept calls do their blocking work on a shared worker
 * pool. Each connected client gets two one-thread queues, so sends run in order and reads run in
 * order without one blocking the other. Payloads cross the bridge as strings in utf8, hex or
 * base64. The `destroyed` flag, set under the plugin lock, makes every path that registers a
 * socket either finish before teardown or close its socket and reject with CLOSED.
 */
package com.caldelin.plugins.tcp.socket;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "TcpSocket")
public class TcpSocketPlugin extends Plugin {

    /**
     * Error code a read rejects with when the peer has shut down its sending side, so callers can
     * tell a finished stream from an I/O failure.
     */
    public static final String READ_EOF_ERROR_CODE = "EOF";

    /**
     * Ids come from the counters below and are never reused, so a removed id stays in the valid
     * range but no longer maps to a socket, and calls on it reject as CLOSED.
     */
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    private final Map<Integer, ServerSocket> servers = new ConcurrentHashMap<>();
    /**
     * Ids of servers that have an accept in flight; adding to the set reserves the server, and it
     * must be removed on every exit path or later accepts get BUSY forever.
     */
    private final Set<Integer> accepting = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Connects still in progress, kept so teardown can fail them; each entry removes itself when
     * it finishes.
     */
    private final Set<PendingConnect> connecting = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Listens whose bind is still running; the worker and teardown each try to remove the entry,
     * and only the side that removes it may reject the call.
     */
    private final ConcurrentHashMap<PluginCall, ServerSocket> pendingListens = new ConcurrentHashMap<>();
    private final AtomicInteger nextClient = new AtomicInteger();
    private final AtomicInteger nextServer = new AtomicInteger();
    /**
     * Runs blocking connect, bind and accept work off the calling thread.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * One thread that fires connect timeouts.
     */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile so workers can read it without the lock, but it is only set under the plugin lock,
     * which is what makes the registration checks hold.
     */
    private volatile boolean destroyed;

    private static final class Client {
        final Socket socket;
        final ExecutorService reads = serialWorker();
        final ExecutorService writes = serialWorker();
        /**
         * Set by close before the socket is closed, so a task woken by the close reports CLOSED
         * rather than IO_ERROR or TIMEOUT.
         */
        volatile boolean closed;

        Client(Socket socket) {
            this.socket = socket;
        }

        void close() {
            closed = true;
            TcpSocketPlugin.close(socket);
            // shutdown, not shutdownNow: queued tasks still run, see closed and reject with
            // CLOSED, while new submissions are refused and rejected by submit.
            reads.shutdown();
            writes.shutdown();
        }
    }

    /**
     * No core threads, at most one thread and an unbounded queue, so tasks run one at a time in
     * submit order; the thread is started on demand and exits after 30 idle seconds.
     */
    private static ExecutorService serialWorker() {
        return new ThreadPoolExecutor(
            0,
            1,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()
        );
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void close(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Synchronized with teardown, so a socket is either registered before handleOnDestroy closes
     * all clients or refused and closed here; it is never left open and untracked.
     */
    private synchronized int registerClient(Socket socket) throws IOException {
        if (destroyed) {
            close(socket);
            throw new IOException("Plugin destroyed");
        }
        int id = nextClient.getAndIncrement();
        clients.put(id, new Client(socket));
        return id;
    }

    /**
     * Rejects the call and returns null when the value is out of range, so callers must return at
     * once on null. An absent key takes the fallback, so a fallback of -1 with min 0 makes the key
     * required.
     */
    private Integer number(PluginCall call, String key, int fallback, int min, int max) {
        int value = call.getInt(key, fallback);
        if (value < min || value > max) {
            call.reject("Invalid " + key, "INVALID_ARGUMENT");
            return null;
        }
        return value;
    }

    private Integer timeout(PluginCall call) {
        // The upper bound keeps seconds * 1000 inside an int: 2147483 * 1000 is 2147483000, just
        // below Integer.MAX_VALUE. Zero means wait without limit.
        return number(call, "timeout", 10, 0, 2_147_483);
    }

    private Client client(PluginCall call) {
        // The upper bound is the last id handed out; before any client exists it is -1, so every
        // id is rejected as invalid.
        Integer id = number(call, "client", -1, 0, nextClient.get() - 1);
        if (id == null) return null;
        Client client = clients.get(id);
        if (client == null) call.reject("Client closed", "CLOSED");
        return client;
    }

    /**
     * execute throws once the executor is shut down, either by client close or by teardown, and
     * this turns that into a CLOSED rejection.
     */
    private boolean submit(ExecutorService executor, PluginCall call, Runnable action) {
        try {
            executor.execute(action);
            return true;
        } catch (RejectedExecutionException ignored) {
            call.reject("Plugin or client closed", "CLOSED");
            return false;
        }
    }

    /**
     * CLOSED takes priority, so an error caused by our own close is never reported as a timeout or
     * I/O error.
     */
    private void ioFailure(PluginCall call, Client client, Exception error) {
        call.reject(
            error.getMessage(),
            client.closed ? "CLOSED" : error instanceof SocketTimeoutException ? "TIMEOUT" : "IO_ERROR"
        );
    }

    // Opens a TCP client connection. A connect that completes after the
    // plugin is destroyed closes its socket and rejects instead of resolving.
    @PluginMethod
    public void connect(PluginCall call) {
        String host = call.getString("ipAddress");
        if (host == null || host.isEmpty()) {
            call.reject("IP address is required", "INVALID_ARGUMENT");
            return;
        }
        Integer port = number(call, "port", 9100, 1, 65535);
        Integer seconds = timeout(call);
        if (port == null || seconds == null) return;

        // The socket is created now so the timer or teardown can close it and unblock a connect
        // that is still waiting.
        PendingConnect pending = new PendingConnect(call);
        // Checking destroyed and adding to connecting under the plugin lock means teardown either
        // sees this entry or this call sees destroyed.
        synchronized (this) {
            if (destroyed) {
                pending.fail("Plugin destroyed", "CLOSED");
                return;
            }
            connecting.add(pending);
            // With a timeout of 0 no timer is set and Socket.connect waits without limit.
            if (seconds > 0) {
                pending.timer = timers.schedule(
                    () -> pending.fail("Connect timed out", "TIMEOUT"),
                    seconds,
                    TimeUnit.SECONDS
                );
            }
        }

        try {
            workers.execute(() -> {
                try {
                    // When the timer fires it closes the socket, which makes this connect throw;
                    // the resulting second fail is a no-op.
                    pending.socket.connect(new InetSocketAddress(host, port), seconds * 1000);
                    pending.succeed();
                } catch (IOException | IllegalArgumentException error) {
                    pending.fail(
                        error.getMessage(),
                        destroyed ? "CLOSED" : error instanceof SocketTimeoutException ? "TIMEOUT" : "CONNECT_FAILED"
                    );
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Reached only after teardown has shut down the workers; fail is idempotent, so an
            // earlier rejection from teardown is not repeated.
            pending.fail("Plugin destroyed", "CLOSED");
        }
    }

    /**
     * Settles a connect exactly once, whichever comes first: success, error, timeout or teardown.
     */
    private final class PendingConnect {
        final PluginCall call;
        final Socket socket = new Socket();
        ScheduledFuture<?> timer;
        /**
         * Guarded by this object's monitor; the first settle sets it and every later settle either
         * does nothing or closes a socket that arrived too late.
         */
        boolean finished;

        PendingConnect(PluginCall call) {
            this.call = call;
        }

        /**
         * Cancels the timer without interrupting, drops the entry and closes the socket before
         * rejecting, so nothing stays open after a failed connect.
         */
        synchronized void fail(String message, String code) {
            if (finished) return;
            finished = true;
            if (timer != null) timer.cancel(false);
            connecting.remove(this);
            close(socket);
            call.reject(message, code);
        }

        synchronized void succeed() {
            // The connect completed after a timeout or teardown already rejected the call, so the
            // new connection is discarded.
            if (finished) {
                close(socket);
                return;
            }
            try {
                // Takes the plugin lock while holding this object's lock; because of this order,
                // teardown calls fail only after releasing the plugin lock.
                int id = registerClient(socket);
                finished = true;
                if (timer != null) timer.cancel(false);
                connecting.remove(this);
                JSObject result = new JSObject();
                result.put("client", id);
                call.resolve(result);
            } catch (IOException error) {
                fail(error.getMessage(), "CLOSED");
            }
        }
    }

    // Opens a listening server and resolves with its id and the bound
    // port, so port 0 picks an ephemeral port.
    @PluginMethod
    public void listen(PluginCall call) {
        Integer port = number(call, "port", 0, 0, 65535);
        // The default binds to loopback only, so other hosts cannot connect unless an address is
        // given.
        String host = call.getString("ipAddress", "127.0.0.1");
        if (port == null) return;
        if (host.isEmpty()) {
            call.reject("Invalid bind address", "INVALID_ARGUMENT");
            return;
        }
        ServerSocket server;
        try {
            server = new ServerSocket();
        } catch (IOException error) {
            call.reject(error.getMessage(), "LISTEN_FAILED");
            return;
        }
        // The plugin lock keeps workers from being shut down while destroyed is false, so this
        // execute cannot be rejected.
        synchronized (this) {
            if (destroyed) {
                close(server);
                call.reject("Plugin destroyed", "CLOSED");
                return;
            }
            pendingListens.put(call, server);
            workers.execute(() -> {
                try {
                    // Must be set before bind to affect it.
                    server.setReuseAddress(true);
                    server.bind(new InetSocketAddress(host, port), 128);
                    int boundPort = server.getLocalPort();
                    int id;
                    // Inside the lambda, this is the plugin instance, so this lock is shared with
                    // teardown and registerClient.
                    synchronized (this) {
                        // A missing entry means teardown already rejected the call and closed the
                        // server, so the worker only closes and leaves.
                        if (pendingListens.remove(call) == null) {
                            close(server);
                            return;
                        }
                        if (destroyed) {
                            close(server);
                            call.reject("Plugin destroyed", "CLOSED");
                            return;
                        }
                        id = nextServer.getAndIncrement();
                        servers.put(id, server);
                    }
                    JSObject result = new JSObject();
                    result.put("server", id);
                    result.put("port", boundPort);
                    call.resolve(result);
                } catch (IOException | IllegalArgumentException error) {
                    close(server);
                    // Rejects only when this worker still owns the entry; teardown may already
                    // have rejected the call.
                    if (pendingListens.remove(call) != null) {
                        call.reject(error.getMessage(), destroyed ? "CLOSED" : "LISTEN_FAILED");
                    }
                }
            });
        }
    }

    // Waits for one inbound connection on a server. Only one accept may
    // be pending per server; closeServer unblocks a pending accept.
    @PluginMethod
    public void accept(PluginCall call) {
        // Same range rule as client ids: the missing key defaults to -1, which is always invalid.
        Integer id = number(call, "server", -1, 0, nextServer.get() - 1);
        Integer seconds = timeout(call);
        if (id == null || seconds == null) return;
        ServerSocket server = servers.get(id);
        if (server == null) {
            call.reject("Server closed", "CLOSED");
            return;
        }
        // Set.add returns false when the id is already present, which makes the check and the
        // reservation one atomic step.
        if (!accepting.add(id)) {
            call.reject("An accept is already pending", "BUSY");
            return;
        }
        // A rejected submission clears the pending marker so later
        // accepts are not locked out behind BUSY.
        boolean submitted = submit(workers, call, () -> {
            Socket socket = null;
            try {
                // A timeout of 0 makes accept wait until a client arrives or the server is closed.
                server.setSoTimeout(seconds * 1000);
                socket = server.accept();
                int clientId;
                // closeServer holds the same lock, so the server cannot be closed between this
                // check and registration; a connection accepted just as the server closed is
                // dropped in the catch.
                synchronized (this) {
                    if (server.isClosed()) throw new IOException("Server closed");
                    clientId = registerClient(socket);
                }
                JSObject result = new JSObject();
                result.put("client", clientId);
                // Cleared before resolving so the caller can start the next accept as soon as this
                // one returns.
                accepting.remove(id);
                call.resolve(result);
            } catch (IOException error) {
                // Closes an accepted socket that was never registered, for example when the server
                // closed right after accept returned.
                if (socket != null) close(socket);
                accepting.remove(id);
                call.reject(
                    error.getMessage(),
                    !server.isClosed() && !destroyed
                        ? error instanceof SocketTimeoutException ? "TIMEOUT" : "IO_ERROR"
                        : "CLOSED"
                );
            }
        });
        if (!submitted) accepting.remove(id);
    }

    /**
     * Resolves even when the id was already closed, so repeated closes succeed; closing the server
     * also makes a pending accept reject with CLOSED.
     */
    @PluginMethod
    public synchronized void closeServer(PluginCall call) {
        Integer id = number(call, "server", -1, 0, nextServer.get() - 1);
        if (id == null) return;
        ServerSocket server = servers.remove(id);
        if (server != null) close(server);
        JSObject result = new JSObject();
        result.put("server", id);
        call.resolve(result);
    }

    private String encoding(PluginCall call) {
        String value = call.getString("encoding", "utf8");
        if (!value.equals("utf8") && !value.equals("hex") && !value.equals("base64")) {
            call.reject("Unsupported encoding", "INVALID_ARGUMENT");
            return null;
        }
        return value;
    }

    /**
     * encoding has been checked by encoding(), so the default branch is utf8. Decoding errors are
     * thrown as IllegalArgumentException, which send turns into INVALID_ARGUMENT.
     */
    private byte[] decode(String data, String encoding) {
        switch (encoding) {
            case "hex":
                // Requires an even count of hex digits: "0aFF" gives the bytes 0x0a and 0xff,
                // "abc" is rejected, and "" gives no bytes.
                if (!data.matches("(?:[0-9a-fA-F]{2})*")) {
                    throw new IllegalArgumentException("Hex must contain complete bytes");
                }
                byte[] bytes = new byte[data.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                }
                return bytes;
            case "base64":
                // Re-encoding and comparing rejects any input that is not the exact canonical
                // form, such as text with line breaks or missing padding.
                byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
                if (!Base64.encodeToString(decoded, Base64.NO_WRAP).equals(data)) {
                    throw new IllegalArgumentException("Invalid Base64");
                }
                return decoded;
            default:
                return data.getBytes(StandardCharsets.UTF_8);
        }
    }

    @PluginMethod
    public void send(PluginCall call) {
        Client client = client(call);
        if (client == null) return;
        String encoding = encoding(call);
        if (encoding == null) return;
        String data = call.getString("data");
        if (data == null) {
            call.reject("data is required", "INVALID_ARGUMENT");
            return;
        }
        final byte[] bytes;
        try {
            bytes = decode(data, encoding);
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage(), "INVALID_ARGUMENT");
            return;
        }
        // The write runs on the client's write queue, so sends reach the socket in call order even
        // though each call resolves on its own.
        submit(client.writes, call, () -> {
            // A queued send that runs after disconnect rejects here instead of writing to a closed
            // socket.
            if (client.closed) {
                call.reject("Client closed", "CLOSED");
                return;
            }
            try {
                // An empty payload resolves without touching the stream.
                if (bytes.length > 0) client.socket.getOutputStream().write(bytes);
                call.resolve();
            } catch (IOException error) {
                ioFailure(call, client, error);
            }
        });
    }

    // Takes at most expectLen bytes (and no more than 64 KiB) in one read,
    // so short reads are results, not errors. An orderly peer close is
    // reported as the EOF error code.
    @PluginMethod
    public void read(PluginCall call) {
        Client client = client(call);
        if (client == null) return;
        // Defaults to 1024; the 64 KiB cap is applied when the buffer is sized.
        Integer expected = number(call, "expectLen", 1024, 1, Integer.MAX_VALUE);
        Integer seconds = timeout(call);
        String encoding = encoding(call);
        if (expected == null || seconds == null || encoding == null) return;
        submit(client.reads, call, () -> {
            if (client.closed) {
                call.reject("Client closed", "CLOSED");
                return;
            }
            try {
                // The timeout is set on the socket for each read, because a queued read may have
                // run with a different value.
                client.socket.setSoTimeout(seconds * 1000);
                // For example, expectLen 100000 gives a 65536-byte buffer, and one read returns
                // whatever has arrived, from 1 byte up to that size.
                byte[] buffer = new byte[Math.min(expected, 65536)];
                int count = client.socket.getInputStream().read(buffer);
                // Rechecked because disconnect may run while the read is blocked; the result is
                // then reported as CLOSED whether the read returned data or not.
                if (client.closed) {
                    call.reject("Client closed", "CLOSED");
                    return;
                }
                if (count == -1) {
                    call.reject("Peer closed its sending side", READ_EOF_ERROR_CODE);
                    return;
                }
                byte[] data = Arrays.copyOf(buffer, count);
                String actualEncoding = encoding;
                String result;
                switch (encoding) {
                    case "hex":
                        StringBuilder hex = new StringBuilder(count * 2);
                        char[] digits = "0123456789abcdef".toCharArray();
                        for (byte value : data) {
                            // The mask stops sign extension: byte -1 becomes 0xff and gives "ff",
                            // while -1 >>> 4 without the mask would index far past the array.
                            hex.append(digits[(value & 0xff) >>> 4]).append(digits[value & 0x0f]);
                        }
                        result = hex.toString();
                        break;
                    case "base64":
                        result = Base64.encodeToString(data, Base64.NO_WRAP);
                        break;
                    default:
                        try {
                            // The REPORT actions make invalid input throw instead of being
                            // replaced, which also catches a multi-byte character split across two
                            // reads.
                            result = StandardCharsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(data))
                                .toString();
                        } catch (CharacterCodingException ignored) {
                            // Bytes that are not valid UTF-8 come back as base64, and the encoding
                            // field says so; callers that ask for utf8 must check that field.
                            result = Base64.encodeToString(data, Base64.NO_WRAP);
                            actualEncoding = "base64";
                        }
                }
                JSObject out = new JSObject();
                out.put("result", result);
                out.put("encoding", actualEncoding);
                call.resolve(out);
            } catch (IOException error) {
                ioFailure(call, client, error);
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Like closeServer, resolves for an id that is already closed. Closing the socket makes a
        // blocked read or write fail, and ioFailure then reports CLOSED.
        Integer id = number(call, "client", -1, 0, nextClient.get() - 1);
        if (id == null) return;
        Client client = clients.remove(id);
        if (client != null) client.close();
        JSObject result = new JSObject();
        result.put("client", id);
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Everything that registers a socket checks destroyed under this lock, so nothing is added
        // to the maps after this block.
        synchronized (this) {
            destroyed = true;
            for (ServerSocket server : servers.values()) close(server);
            servers.clear();
            // The two-argument remove competes with the listen worker, so a pending listen is
            // rejected once, by whichever side removes it first.
            for (Map.Entry<PluginCall, ServerSocket> pending : pendingListens.entrySet()) {
                if (pendingListens.remove(pending.getKey(), pending.getValue())) {
                    close(pending.getValue());
                    pending.getKey().reject("Plugin destroyed", "CLOSED");
                }
            }
            pendingListens.clear();
            for (Client client : clients.values()) client.close();
            clients.clear();
        }
        // Done after releasing the plugin lock, because succeed takes the PendingConnect lock
        // before the plugin lock; calling fail under the plugin lock would take them in reverse
        // order and could deadlock.
        for (PendingConnect pending : connecting) {
            pending.fail("Plugin destroyed", "CLOSED");
        }
        // shutdownNow drops pending connect timeouts; those connects have already been failed
        // above.
        timers.shutdownNow();
        // Running connect, bind and accept tasks finish with the sockets they use already closed,
        // and any new submission is rejected.
        workers.shutdown();
        super.handleOnDestroy();
    }
}
