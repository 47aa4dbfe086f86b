/*
 * Runs an embedded Javalin server that serves static files from a "web" folder, a server icon and
 * a /chat WebSocket, and pushes chat, system and player-list JSON to every open session. Connect
 * enforces a global session limit and a per-IP session limit, and close releases the IP counter.
 * Message handling, initial info, guests and links are delegated to WebSocketProtocolHandler.
 * Mutes go to AntiSpamManager and history to ChatHistoryBuffer; the constructor builds both and
 * shares them with the handler. start() must run before anything is served, and stop() clears all
 * shared state. Without a plugin it falls back to fixed defaults.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;
import io.javalin.websocket.WsContext;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class WebServerManager {
    private final SimpleWebChat plugin;
    private final int port;
    private Javalin app;

    private final AntiSpamManager antiSpamManager;
    private final ChatHistoryBuffer chatHistoryBuffer;
    private final WebSocketProtocolHandler protocolHandler;

    // Live WebSocket sessions to broadcast chat messages to
    private final Set<WsContext> webSessions = ConcurrentHashMap.newKeySet();
    /**
     * Live session count per resolved client IP. releaseSession removes an entry when its count
     * reaches zero, so the map size is the number of distinct connected IPs.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, AtomicInteger> ipSessionCounts = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The IP recorded for each accepted session at connect time. onClose releases the counter
     * under this key without resolving the IP again.
     */
    private final java.util.concurrent.ConcurrentHashMap<WsContext, String> sessionIps = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Incremented on every broadcastOnlinePlayers call. A scheduled send only fires if no later
     * call has changed it, so a burst of calls collapses into one broadcast.
     */
    private final AtomicLong playersDebounceToken = new AtomicLong(0);
    /**
     * Delay, in server ticks, before a debounced player-list broadcast runs.
     */
    private static final long PLAYERS_DEBOUNCE_TICKS = 10L;

    /**
     * Unique message ID counter
     */
    private static final AtomicLong MESSAGE_COUNTER = new AtomicLong(0);

    /**
     * Generate a unique message ID based on timestamp and counter
     */
    public static String generateMessageId(long timestamp) {
        // For example, timestamp 1000 with a counter now at 7 gives "msg_1000_7". The counter
        // keeps IDs distinct even within the same millisecond.
        return "msg_" + timestamp + "_" + MESSAGE_COUNTER.incrementAndGet();
    }

    /**
     * Represents a single message in the chat history (immutable)
     * ID is a unique identifier for the message
     */
    public static record ChatMessage(String id, String type, String event, String sender, String message, long timestamp) {
        /**
         * The convenience constructors derive the ID from the timestamp. The three-argument form
         * fixes type to "chat" and event to null.
         */
        public ChatMessage(String type, String event, String sender, String message, long timestamp) {
            this(generateMessageId(timestamp), type, event, sender, message, timestamp);
        }
        
        public ChatMessage(String sender, String message, long timestamp) {
            this(generateMessageId(timestamp), "chat", null, sender, message, timestamp);
        }
    }

    public record MutedIpInfo(String ip, long muteUntilMs, int offenses, String linkedPlayer) {}

    /**
     * AntiSpamManager and ChatHistoryBuffer receive method references, not values, so each call
     * reads the current offense decay or history size. The protocol handler gets this manager and
     * both helpers, so all of them work on the same state.
     */
    public WebServerManager(SimpleWebChat plugin, int port) {
        this.plugin = plugin;
        this.port = port;
        this.antiSpamManager = new AntiSpamManager(plugin, this::getOffenseDecayMs);
        this.chatHistoryBuffer = new ChatHistoryBuffer(this::getChatHistorySize);
        this.protocolHandler = new WebSocketProtocolHandler(plugin, this, antiSpamManager, chatHistoryBuffer);
    }

    /**
     * Start the web server with WebSocket support
     */
    public void start() {
        // Load initial mute data from the plugin
        if (plugin != null) {
            // Mute data is loaded before the server accepts connections, so restored mutes apply
            // from the first message.
            antiSpamManager.loadInitialMuteData(plugin.getInitialMuteData());
        }

        // Without a plugin, the "web" folder is resolved against the working directory.
        File webDir = (plugin != null) ? new File(plugin.getDataFolder(), "web") : new File("web");

        app = Javalin.create(config -> {
            // Serve static files from external directory
            config.staticFiles.add(staticFiles -> {
                staticFiles.directory = webDir.getAbsolutePath();
                // EXTERNAL means the directory is a filesystem path, not a classpath resource.
                staticFiles.location = Location.EXTERNAL;
            });

            config.router.mount(router -> {
                // Server icon endpoint
                router.get("/server-icon.png", ctx -> {
                    if (plugin != null && plugin.getDataFolder() != null) {
                        // Looks two directories above the data folder. A missing file or a read
                        // error both fall through to 404.
                        File iconFile = new File(plugin.getDataFolder().getParentFile().getParentFile(), "server-icon.png");
                        if (iconFile.exists() && iconFile.isFile()) {
                            try {
                                byte[] bytes = java.nio.file.Files.readAllBytes(iconFile.toPath());
                                ctx.contentType("image/png").result(bytes);
                                return;
                            } catch (Exception ignored) {}
                        }
                    }
                    ctx.status(404);
                });

                // WebSocket endpoint for real-time chat
                router.ws("/chat", ws -> {
                    ws.onConnect(ctx -> {
                        // Enforce global max sessions
                        int maxSessions = (plugin != null) ? plugin.getMaxSessions() : 100;
                        if (webSessions.size() >= maxSessions) {
                            if (plugin != null) {
                                plugin.getLogger().info("Max WebSocket sessions (" + maxSessions + ") reached; rejecting new connection.");
                            }
                            ctx.closeSession(1008, "Server connection limit reached.");
                            return;
                        }

                        // Enforce per-IP max sessions
                        String clientIp = extractClientIp(ctx);
                        // tryAcquireSession checks and increments in one step. When it returns
                        // false nothing was incremented, so no release is owed.
                        if (!tryAcquireSession(clientIp)) {
                            int perIpLimit = getMaxSessionsPerIp();
                            if (plugin != null) {
                                plugin.getLogger().info("Max WebSocket sessions per IP (" + perIpLimit + ") reached for " + clientIp + "; rejecting new connection.");
                            }
                            ctx.closeSession(1008, "Too many connections from this IP.");
                            return;
                        }
                        // Only accepted sessions get an entry. If onClose runs for a rejected
                        // session, sessionIps.remove returns null and releaseSession returns
                        // early, so no other session's count is decremented.
                        sessionIps.put(ctx, clientIp);

                        ctx.enableAutomaticPings();
                        // Timeout idle clients after 15 min
                        ctx.session.setIdleTimeout(java.time.Duration.ofMinutes(15));
                        // A session joins the broadcast set only after both limits pass.
                        webSessions.add(ctx);
                        protocolHandler.sendInitialInfo(ctx);
                    });
                    ws.onClose(ctx -> {
                        // Steps run in this order: leave the broadcast set, let the handler clean
                        // up, release the IP slot, then schedule a player-list update. The list is
                        // built after handleClose has processed the departure.
                        webSessions.remove(ctx);
                        protocolHandler.handleClose(ctx);
                        String clientIp = sessionIps.remove(ctx);
                        releaseSession(clientIp);
                        broadcastOnlinePlayers();
                    });
                    ws.onMessage(protocolHandler::handleMessage);
                });
            });
        });

        // Startup runs on its own named thread, so start() returns at once. A bind failure is
        // logged here and never reaches the caller.
        Thread serverThread = new Thread(() -> {
            try {
                app.start(port);
                if (plugin != null) {
                    plugin.getLogger().info("Web server deployed on port " + port + ".");
                }
            } catch (Exception e) {
                if (isPortConflict(e)) {
                    if (plugin != null) {
                        plugin.getLogger().severe("================================================================");
                        plugin.getLogger().severe("FAILED TO START WEB SERVER ON PORT " + port + "!");
                        plugin.getLogger().severe("Port " + port + " is already occupied by another service or plugin.");
                        plugin.getLogger().severe("Please change 'web-server-port' in plugins/SimpleWebChat/config.yml");
                        plugin.getLogger().severe("to an unused port and restart your Minecraft server.");
                        plugin.getLogger().severe("================================================================");
                    }
                } else if (plugin != null) {
                    plugin.getLogger().severe("Failed to start web server on port " + port + ": " + e.getMessage());
                }
            }
        });
        serverThread.setName("SimpleWebChat-Engine");
        serverThread.start();
    }

    /**
     * Walks the cause chain. It returns true on a BindException at any depth, or on a message
     * containing one of three phrases, compared case-insensitively. For example, a
     * RuntimeException wrapping a BindException matches on the second step. A null argument
     * returns false.
     */
    public static boolean isPortConflict(Throwable t) {
        Throwable current = t;
        while (current != null) {
            if (current instanceof java.net.BindException) {
                return true;
            }
            String msg = current.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(java.util.Locale.ROOT);
                if (lower.contains("address already in use") 
                    || lower.contains("bindexception")
                    || lower.contains("port already in use")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Stop the web server cleanly
     */
    public void stop() {
        // Setting app to null makes isRunning() false and lets a repeated stop() skip app.stop().
        // The collections below are cleared even when the server never started.
        if (app != null) {
            try {
                app.stop();
            } catch (Exception e) {
                if (plugin != null) {
                    plugin.getLogger().warning("Error stopping web server: " + e.getMessage());
                }
            }
            app = null;
        }
        webSessions.clear();
        sessionIps.clear();
        ipSessionCounts.clear();
        protocolHandler.clear();
        antiSpamManager.clear();
        chatHistoryBuffer.clear();
    }

    /**
     * Broadcast a chat message to all connected clients
     */
    public void broadcastChat(String sender, String message) {
        // The history entry and the live payload share one id and timestamp, so clients can match
        // them. The JSON omits the event field.
        long timestamp = System.currentTimeMillis();
        String id = generateMessageId(timestamp);
        
        // Add to history using typed record
        addHistoryMessage(new ChatMessage(id, "chat", null, sender, message, timestamp));

        // Build JSON
        JsonObject json = new JsonObject();
        json.addProperty("type", "chat");
        json.addProperty("id", id);
        json.addProperty("sender", sender);
        json.addProperty("message", message);
        json.addProperty("timestamp", timestamp);
        broadcast(json.toString());
    }

    /**
     * Broadcast a server event to all clients as system message
     * @param event The event type
     * @param message The full message to display
     */
    public void broadcastServerEvent(String event, String message) {
        // History stores a null sender for system entries. The payload carries the event field but
        // no sender.
        long timestamp = System.currentTimeMillis();
        String id = generateMessageId(timestamp);
        
        // Add to history
        addHistoryMessage(new ChatMessage(id, "system", event, null, message, timestamp));

        JsonObject json = new JsonObject();
        json.addProperty("type", "system");
        json.addProperty("id", id);
        json.addProperty("event", event);
        json.addProperty("message", message);
        json.addProperty("timestamp", timestamp);
        broadcast(json.toString());
    }

    /**
     * Broadcast online player list to all connected clients
     */
    public void broadcastOnlinePlayers() {
        // Without a plugin there is no scheduler, so the list is sent immediately. With one, three
        // quick calls produce tokens 1, 2 and 3. After 10 ticks the tasks holding 1 and 2 see 3
        // and do nothing, and only the last one sends. The list is built when the task runs, not
        // when the call is made.
        if (plugin == null) {
            broadcast(buildPlayersJson());
            return;
        }
        long token = playersDebounceToken.incrementAndGet();
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (playersDebounceToken.get() == token) {
                broadcast(buildPlayersJson());
            }
        }, PLAYERS_DEBOUNCE_TICKS);
    }

    /**
     * Protected hooks that buildPlayersJson reads, and that subclasses can override. Each returns
     * an empty list when its source is absent.
     */
    protected java.util.List<String> getInGamePlayerNames() {
        return plugin != null ? plugin.getOnlinePlayerNames() : java.util.Collections.emptyList();
    }

    protected java.util.List<WebSocketProtocolHandler.ActiveWebUser> getActiveWebUsersList() {
        return protocolHandler != null ? protocolHandler.getActiveWebUsers() : java.util.Collections.emptyList();
    }

    /**
     * Build JSON players payload
     */
    public String buildPlayersJson() {
        // Example: in-game ["Alex","bob"] and web users ALEX (player), Bob (guest) and Cy
        // (player). Alex gets web=true. bob gets web=false, because guests never match. ALEX is
        // skipped since "alex" was matched. Cy becomes web-only and Bob a guest. The output order
        // is Alex, bob, Cy, Bob, with total 4. Guests are never merged with in-game names.
        JsonObject json = new JsonObject();
        json.addProperty("type", "players");
        JsonArray playersArray = new JsonArray();

        java.util.List<String> inGameNames = getInGamePlayerNames();
        java.util.List<WebSocketProtocolHandler.ActiveWebUser> webUsers = getActiveWebUsersList();

        java.util.Set<String> matchedWebPlayerKeys = new java.util.HashSet<>();
        java.util.List<JsonObject> inGameEntries = new java.util.ArrayList<>();
        java.util.List<JsonObject> webOnlyEntries = new java.util.ArrayList<>();
        java.util.List<JsonObject> guestEntries = new java.util.ArrayList<>();

        // Phase 1: Process in-game players
        for (String originalName : inGameNames) {
            boolean isAlsoOnWeb = false;
            for (WebSocketProtocolHandler.ActiveWebUser wu : webUsers) {
                if (!wu.isGuest() && wu.displayName().equalsIgnoreCase(originalName)) {
                    isAlsoOnWeb = true;
                    matchedWebPlayerKeys.add(wu.displayName().toLowerCase(java.util.Locale.ROOT));
                    break;
                }
            }

            JsonObject p = new JsonObject();
            p.addProperty("name", originalName);
            p.addProperty("displayName", originalName);
            p.addProperty("mentionName", originalName);
            p.addProperty("avatarName", originalName);
            p.addProperty("inGame", true);
            p.addProperty("web", isAlsoOnWeb);
            p.addProperty("isGuest", false);
            inGameEntries.add(p);
        }

        // Phase 2: Process web-only users and guests
        for (WebSocketProtocolHandler.ActiveWebUser wu : webUsers) {
            String lower = wu.displayName().toLowerCase(java.util.Locale.ROOT);
            // A non-guest web user is added only if no in-game name matched it case-insensitively.
            // All web users sharing a matched name are skipped together.
            if (wu.isGuest() || !matchedWebPlayerKeys.contains(lower)) {
                JsonObject p = new JsonObject();
                p.addProperty("name", wu.displayName());
                p.addProperty("displayName", wu.displayName());
                p.addProperty("mentionName", wu.mentionName());
                p.addProperty("avatarName", wu.avatarName());
                p.addProperty("inGame", false);
                p.addProperty("web", true);
                p.addProperty("isGuest", wu.isGuest());
                
                if (wu.isGuest()) {
                    guestEntries.add(p);
                } else {
                    webOnlyEntries.add(p);
                }
            }
        }

        // Sort all segments alphabetically (case-insensitive)
        inGameEntries.sort((a, b) -> a.get("displayName").getAsString().compareToIgnoreCase(b.get("displayName").getAsString()));
        webOnlyEntries.sort((a, b) -> a.get("displayName").getAsString().compareToIgnoreCase(b.get("displayName").getAsString()));
        guestEntries.sort((a, b) -> a.get("displayName").getAsString().compareToIgnoreCase(b.get("displayName").getAsString()));

        // Add in-game entries first, then web-only, then guests
        for (JsonObject o : inGameEntries) {
            playersArray.add(o);
        }
        for (JsonObject o : webOnlyEntries) {
            playersArray.add(o);
        }
        for (JsonObject o : guestEntries) {
            playersArray.add(o);
        }

        // total counts every entry, including guests. A player who is both in game and on the web
        // counts once.
        json.addProperty("total", playersArray.size());
        json.add("players", playersArray);
        return json.toString();
    }

    /**
     * Returns the live set, not a copy. Additions or removals made by callers change who receives
     * broadcasts.
     */
    public Set<WsContext> getWebSessions() {
        return webSessions;
    }

    public void addWebSessionForTesting(WsContext ctx) {
        webSessions.add(ctx);
    }

    /**
     * Broadcast a JSON message to all sessions, dispatching from an async Bukkit task if available
     */
    public void broadcast(String text) {
        // With a plugin, sending happens on an asynchronous Bukkit task, so the caller's thread
        // never waits on network writes.
        if (plugin != null) {
            org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> sendToSessions(text));
        } else {
            sendToSessions(text);
        }
    }

    private void sendToSessions(String text) {
        // Iterating the concurrent set tolerates sessions joining or leaving mid-loop. Closed
        // sessions are skipped, and a failed send is swallowed so the remaining clients still
        // receive the message.
        for (WsContext session : webSessions) {
            if (session.session.isOpen()) {
                try {
                    session.send(text);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Compare-and-set loop: a concurrent change makes the CAS fail and the check repeat, so the
     * count never passes the limit. With limit 5, count 4 becomes 5 and returns true. The next
     * caller sees 5 >= 5 and gets false.
     */
    public boolean tryAcquireSession(String clientIp) {
        int perIpLimit = getMaxSessionsPerIp();
        AtomicInteger counter = ipSessionCounts.computeIfAbsent(clientIp, k -> new AtomicInteger(0));
        while (true) {
            int current = counter.get();
            if (current < 0) {
                // A release has retired this counter and is removing it; use the map's current one.
                counter = ipSessionCounts.computeIfAbsent(clientIp, k -> new AtomicInteger(0));
                continue;
            }
            if (current >= perIpLimit) {
                return false;
            }
            if (counter.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    public void releaseSession(String clientIp) {
        if (clientIp == null) return;
        // Returning null from computeIfPresent removes the entry atomically once the count reaches
        // zero. The counter is first retired to -1, so a tryAcquireSession still holding it cannot
        // count a session on the removed entry; if one got in first, the entry stays. An IP with
        // no entry is a no-op.
        ipSessionCounts.computeIfPresent(clientIp, (k, counter) -> {
            int remaining = counter.decrementAndGet();
            return remaining <= 0 && counter.compareAndSet(remaining, -1) ? null : counter;
        });
    }

    public int getActiveSessionsForIp(String clientIp) {
        AtomicInteger counter = ipSessionCounts.get(clientIp);
        return counter != null ? counter.get() : 0;
    }

    public int getMaxSessionsPerIp() {
        return (plugin != null) ? plugin.getMaxSessionsPerIp() : 5;
    }

    public int getActiveSessionsCount() {
        return webSessions.size();
    }

    public int getUniqueIpCount() {
        return ipSessionCounts.size();
    }

    /**
     * A copy, so callers cannot change the counter map.
     */
    public java.util.Set<String> getActiveSessionIps() {
        return new java.util.HashSet<>(ipSessionCounts.keySet());
    }

    public void addHistoryMessage(String sender, String message, long timestamp) {
        chatHistoryBuffer.addMessage(sender, message, timestamp);
    }

    public void addHistoryMessage(ChatMessage msg) {
        chatHistoryBuffer.addMessage(msg);
    }

    /**
     * The target is compared case-insensitively with each open session's resolved IP, its guest
     * base or effective name, and its linked player name. Every matching session is closed, not
     * just the first. The result is true if at least one close call did not throw. A blank reason
     * becomes a default text.
     */
    public boolean disconnectWebSession(String target, String reason) {
        if (target == null || target.isBlank()) return false;
        boolean closed = false;
        String closeReason = (reason == null || reason.isBlank()) ? "Disconnected by moderator" : reason;
        
        for (WsContext session : webSessions) {
            if (!session.session.isOpen()) continue;
            String ip = extractClientIp(session);
            boolean match = target.equalsIgnoreCase(ip);
            if (!match && protocolHandler != null) {
                GuestManager.GuestProfile guest = protocolHandler.getSessionGuest(session);
                if (guest != null && (target.equalsIgnoreCase(guest.getBaseName())
                        || target.equalsIgnoreCase(guest.getEffectiveName()))) {
                    match = true;
                }
                PlayerLinkManager.PlayerLink link = protocolHandler.getSessionLink(session);
                if (link != null && target.equalsIgnoreCase(link.playerName())) {
                    match = true;
                }
            }
            if (match) {
                try {
                    session.closeSession(1008, closeReason);
                    closed = true;
                } catch (Exception ignored) {}
            }
        }
        return closed;
    }

    public void addHistoryEvent(String type, String event, String message, long timestamp) {
        chatHistoryBuffer.addEvent(type, event, message, timestamp);
    }

    public List<ChatMessage> getChatHistorySnapshot() {
        return chatHistoryBuffer.getSnapshot();
    }

    public String buildChatHistoryJson() {
        return chatHistoryBuffer.toJson();
    }

    public int getChatHistorySize() {
        return (plugin != null) ? plugin.getChatHistorySize() : 30;
    }

    /**
     * Update the history capacity dynamically
     */
    public void updateHistoryCapacity(int newCapacity) {
        chatHistoryBuffer.updateCapacity(newCapacity);
    }

    /**
     * The mute and offense methods below only delegate. AntiSpamManager owns all mute and offense
     * state.
     */
    public void muteIp(String clientIp, long durationMs, int offenses) {
        antiSpamManager.muteIp(clientIp, durationMs, offenses);
    }

    public boolean unmuteIp(String clientIp) {
        return antiSpamManager.unmuteIp(clientIp);
    }

    public boolean isIpMuted(String clientIp) {
        return antiSpamManager.isIpMuted(clientIp);
    }

    public long getIpMuteRemainingMs(String clientIp) {
        return antiSpamManager.getIpMuteRemainingMs(clientIp);
    }

    public Map<String, MutedIpInfo> getActiveMutedIps() {
        return antiSpamManager.getActiveMutedIps();
    }

    public int getOffensesForIp(String clientIp) {
        return antiSpamManager.getOffensesForIp(clientIp);
    }

    public void setOffensesForTesting(String clientIp, int offenses, long lastOffenseMs) {
        antiSpamManager.setOffensesForTesting(clientIp, offenses, lastOffenseMs);
    }

    public long getOffenseDecayMs() {
        // 604800000 ms equals 7 days (7 × 24 × 3600 × 1000).
        return (plugin != null) ? plugin.getOffenseDecayMs() : 604800000L;
    }

    public PlayerLinkManager.PlayerLink getSessionLink(WsContext ctx) {
        return protocolHandler.getSessionLink(ctx);
    }

    public void setSessionLinkForTesting(WsContext ctx, PlayerLinkManager.PlayerLink link) {
        protocolHandler.setSessionLinkForTesting(ctx, link);
    }

    public AntiSpamManager getAntiSpamManager() {
        return antiSpamManager;
    }

    public ChatHistoryBuffer getChatHistoryBuffer() {
        return chatHistoryBuffer;
    }

    public WebSocketProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    public int getPort() {
        return port;
    }

    public boolean isRunning() {
        return app != null;
    }

    /**
     * Sanitize formatting: strips out the obfuscated text code (&k / §k)
     */
    public static String sanitizeFormatting(String message) {
        if (message == null) return "";
        // (?i) also matches &K and §K. For example, "&Khi§kthere" becomes "hithere", while other
        // codes such as &a stay.
        return message.replaceAll("(?i)[&§]k", "");
    }

    public boolean isAllowFormatting() {
        return plugin != null && plugin.isAllowFormatting();
    }

    public static String resolveClientIp(boolean trustProxies, String xff, String xri, java.net.SocketAddress remoteAddress) {
        try {
            if (trustProxies) {
                if (xff != null && !xff.isBlank()) {
                    // The last entry is the one the trusted proxy appended; earlier ones are
                    // whatever the client sent and can be forged.
                    String last = xff;
                    int comma = xff.lastIndexOf(',');
                    if (comma >= 0) {
                        last = xff.substring(comma + 1);
                    }
                    return last.strip();
                }
                if (xri != null && !xri.isBlank()) {
                    return xri.strip();
                }
            }
            if (remoteAddress instanceof java.net.InetSocketAddress inet) {
                if (inet.getAddress() != null) {
                    return inet.getAddress().getHostAddress();
                }
            }
            return "127.0.0.1";
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * Helper to reliably extract client IP handling proxy configurations
     */
    public String extractClientIp(WsContext ctx) {
        try {
            boolean trust = plugin != null && plugin.isTrustProxies();
            String xff = ctx.header("X-Forwarded-For");
            String xri = ctx.header("X-Real-IP");
            java.net.SocketAddress remote = ctx.session != null ? ctx.session.getRemoteAddress() : null;
            return resolveClientIp(trust, xff, xri, remote);
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * Helper to calculate human-readable duration
     */
    public static String formatDuration(long ms) {
        // Integer division truncates, and the largest unit below its next threshold is used. For
        // example, 90000 ms gives 90 seconds, which becomes "1 minute(s)"; 59999 ms gives "59
        // second(s)"; 86400000 ms gives "1 day(s)".
        long secs = ms / 1000;
        if (secs < 60) return secs + " second(s)";
        long mins = secs / 60;
        if (mins < 60) return mins + " minute(s)";
        long hours = mins / 60;
        if (hours < 24) return hours + " hour(s)";
        long days = hours / 24;
        return days + " day(s)";
    }
}
