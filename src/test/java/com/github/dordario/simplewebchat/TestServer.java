/*
 * Boots the plugin for a test by writing a config.yml with a free loopback port under a temporary
 * root, starting a StandInServer there and waiting until HTTP answers on that port. Tests then
 * drive it three ways: console lines through the server's command method, plain GET requests, and
 * WebSocket clients on /chat that queue each JSON message they receive. The static HttpClient is
 * shared by every instance and every client. close stops the server at most once per instance.
 */
package com.github.dordario.simplewebchat;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.github.dordario.simplewebchat.managers.WebServerManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.StandInServer;

/** Starts the plugin through the stand-in server in a temporary root, on a free loopback port. */
final class TestServer implements AutoCloseable {
    static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path root;
    final int port;
    final StandInServer server;
    private boolean running = true;

    /** Writes config.yml with a free port and the given lines, then starts the server. */
    static TestServer start(Path root, String... configLines) throws Exception {
        int port;
        // Binding to port 0 makes the system choose a free port, which is read back and released
        // when the try block closes the socket, so the plugin can bind it.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path dataFolder = root.resolve("plugins/SimpleWebChat");
        Files.createDirectories(dataFolder);
        // The port line comes first and each extra line follows on its own line: start(root, "a:
        // 1") with port 50123 writes "web-server-port: 50123\na: 1\n", and no extra lines leave an
        // empty last line.
        Files.writeString(dataFolder.resolve("config.yml"),
                "web-server-port: " + port + "\n" + String.join("\n", configLines) + "\n");
        return new TestServer(root, port);
    }

    /** Starts the server again on a root that already has its config.yml. */
    TestServer(Path root, int port) throws Exception {
        this.root = root;
        this.port = port;
        this.server = new StandInServer(root.toFile());
        await(() -> {
            try {
                return get("/").statusCode() > 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    SimpleWebChat plugin() {
        return (SimpleWebChat) server.getPlugin();
    }

    WebServerManager web() {
        return plugin().getWebServerManager();
    }

    File data(String name) {
        return root.resolve("plugins/SimpleWebChat").resolve(name).toFile();
    }

    void console(String line) throws Exception {
        server.command(line);
    }

    HttpResponse<byte[]> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Connects to /chat; headers are given as name, value pairs. */
    Client connect(String... headers) throws Exception {
        Client client = new Client();
        WebSocket.Builder builder = HTTP.newWebSocketBuilder();
        // Arguments are read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
        // The client is its own listener, so frames land in its queue; the handshake must finish
        // within 5 s or get throws TimeoutException.
        client.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + port + "/chat"), client).get(5, TimeUnit.SECONDS);
        return client;
    }

    @Override
    public void close() throws Exception {
        if (running) server.stop();
        running = false;
    }

    /**
     * Checks every 20 ms; fail throws once the 10 s deadline has passed, which is the only way out
     * of the loop besides the condition holding.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    static final class Client implements WebSocket.Listener {
        final LinkedBlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closeCode = new CompletableFuture<>();
        private final StringBuilder partial = new StringBuilder();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message can arrive in several parts, so text is gathered until last is set and
            // each queued object is one whole JSON message.
            partial.append(data);
            if (last) {
                messages.add(JsonParser.parseString(partial.toString()).getAsJsonObject());
                partial.setLength(0);
            }
            // The WebSocket hands over one more message only when asked, so without this request
            // no further text would reach the queue.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closeCode.complete(statusCode);
            return null;
        }

        /** The next message of this type, skipping others. */
        JsonObject next(String type) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                JsonObject message = messages.poll(100, TimeUnit.MILLISECONDS);
                if (message != null && message.get("type").getAsString().equals(type)) return message;
            }
            throw new AssertionError("no " + type + " message in 10 s");
        }

        void say(String text) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "chat");
            json.addProperty("message", text);
            socket.sendText(json.toString(), true).join();
        }

        int awaitClose() throws Exception {
            return closeCode.get(10, TimeUnit.SECONDS);
        }

        /**
         * Sends a normal close, then waits up to 10 s for the server's close and asserts its
         * status code is positive.
         */
        void close() throws Exception {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
            assertTrue(awaitClose() > 0);
        }
    }
}
