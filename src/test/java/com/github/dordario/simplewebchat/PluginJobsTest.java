/*
 * Runs the whole plugin end to end through TestServer. Each test starts it in a temporary root,
 * connects WebSocket clients or sends console lines, and checks the replies, the broadcasts and
 * the YAML files in the data folder. Most tests close the server with try-with-resources. j1, j6
 * and j11 close it by hand because they read files or restart after closing. Clients queue frames
 * in arrival order, and next(type) waits for the next frame of that type, skipping others.
 */
package com.github.dordario.simplewebchat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.managers.MuteStorageManager;
import com.github.dordario.simplewebchat.managers.PlayerLinkManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.javalin.websocket.WsContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job of shared/JOBS.md, through the plugin as the stand-in server loads it. */
class PluginJobsTest {
    /**
     * Each test gets a fresh temporary directory as the server root, so data files never carry
     * over between tests.
     */
    @TempDir
    Path root;

    /** The server-side context of the only open web session. */
    private static WsContext onlySession(TestServer server) {
        // This helper only gives a meaningful result when exactly one session is open; with more,
        // iteration order decides which is returned.
        return server.web().getWebSessions().iterator().next();
    }

    @Test
    void j1EnableCreatesFilesAndDisableStopsServerAndFlushes() throws Exception {
        TestServer server = TestServer.start(root);
        // All four files exist right after start, before any chat or join.
        for (String file : new String[] {"config.yml", "mute_state.yml", "player_ips.yml", "web/index.html"}) {
            assertTrue(server.data(file).isFile(), file);
        }
        assertTrue(server.web().isRunning());
        server.console("join Steve 127.0.0.5");
        // Muting an IP directly puts a record in memory, so the mute file checked below shows that
        // onDisable flushed it.
        server.web().muteIp("127.0.0.9", 60_000, 1);
        server.close();
        // A refused connection shows that the web server stopped.
        assertThrows(ConnectException.class, () -> server.get("/"));
        assertTrue(Files.readString(server.data("player_ips.yml").toPath()).contains("ip-127-0-0-5"));
        assertTrue(Files.readString(server.data("mute_state.yml").toPath()).contains("ip-127-0-0-9"));
    }

    @Test
    void j2ServesThePageThatConnectsToChat() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            var response = server.get("/");
            assertEquals(200, response.statusCode());
            // The served page opens the '/chat' WebSocket path.
            assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("'/chat'"));
        }
    }

    @Test
    void j3ServesTheServerIconOr404() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // With no icon in the server root the request gets 404; after one is written, the next
            // request serves its bytes unchanged as image/png.
            assertEquals(404, server.get("/server-icon.png").statusCode());
            byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            Files.write(root.resolve("server-icon.png"), icon);
            var response = server.get("/server-icon.png");
            assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
            assertArrayEquals(icon, response.body());
        }
    }

    @Test
    void j4ConnectSendsWelcomeHistoryPlayersAndEnforcesLimits() throws Exception {
        // With trust-proxies on, the X-Real-IP header sets each client's address, so local
        // connections act as distinct IPs. The limits are two sessions in all and one per IP.
        try (TestServer server = TestServer.start(root, "trust-proxies: true", "max-sessions: 2", "max-sessions-per-ip: 1")) {
            TestServer.Client first = server.connect("X-Real-IP", "127.0.0.21");
            JsonObject welcome = first.messages.poll(10, TimeUnit.SECONDS);
            assertEquals("welcome", welcome.get("type").getAsString());
            assertTrue(welcome.get("guest").getAsBoolean());
            assertEquals("history", first.messages.poll(10, TimeUnit.SECONDS).get("type").getAsString());
            JsonObject players = first.messages.poll(10, TimeUnit.SECONDS);
            // No one is in game, so the only entry in the players list is this guest.
            assertEquals(welcome.get("name"), players.getAsJsonArray("players").get(0).getAsJsonObject().get("name"));

            // A second session from .21 exceeds the per-IP limit of one and is closed with 1008,
            // the WebSocket policy-violation code.
            assertEquals(1008, server.connect("X-Real-IP", "127.0.0.21").awaitClose());
            server.connect("X-Real-IP", "127.0.0.22").next("welcome");
            // .21 and .22 fill the total of two, so .23 is refused even though its IP is new.
            assertEquals(1008, server.connect("X-Real-IP", "127.0.0.23").awaitClose());
            first.close();
            // Closing is handled asynchronously, so the test waits for the count to reach zero
            // before reconnecting, rather than racing the per-IP check.
            TestServer.await(() -> server.web().getActiveSessionsForIp("127.0.0.21") == 0);
            // Once .21's slot is free it connects again, bringing the total back to two.
            server.connect("X-Real-IP", "127.0.0.21").next("welcome");
        }
    }

    @Test
    void j5WebChatReachesEverySessionTheGameAndHistory() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        // Game broadcasts are captured from standard output, which the finally block restores.
        System.setOut(new PrintStream(game, true, StandardCharsets.UTF_8));
        try (TestServer server = TestServer.start(root)) {
            TestServer.Client alice = server.connect();
            String name = alice.next("welcome").get("name").getAsString();
            TestServer.Client bob = server.connect();
            bob.next("welcome");
            // Spaces around the text are trimmed before the text reaches the sessions and the
            // game.
            alice.say("  hello there  ");
            JsonObject chat = bob.next("chat");
            assertEquals(name, chat.get("sender").getAsString());
            assertEquals("hello there", chat.get("message").getAsString());
            // The sender receives its own message too.
            assertEquals("hello there", alice.next("chat").get("message").getAsString());
            TestServer.await(() -> game.toString(StandardCharsets.UTF_8).contains("[Web] " + name + ": hello there"));
            JsonArray history = server.connect().next("history").getAsJsonArray("messages");
            // A later session's history entry equals the live chat frame as a whole JSON object,
            // id included.
            assertEquals(chat, history.get(0));
        } finally {
            System.setOut(console);
        }
    }

    @Test
    void j6AntiSpamCooldownRateLimitMuteAndPlayerMute() throws Exception {
        // The server is closed by hand because mute_state.yml is read after closing. The settings
        // give a one-second cooldown and two messages per minute.
        TestServer server = TestServer.start(root, "cooldown-seconds: 1", "max-messages-per-minute: 2");
        TestServer.Client client = server.connect();
        client.next("welcome");
        client.say("one");
        client.next("chat");
        client.say("two");
        // "two" is sent right after "one", inside the one-second cooldown, so retryAfter is 1.
        JsonObject cooldown = client.next("error");
        assertEquals("COOLDOWN", cooldown.get("code").getAsString());
        assertEquals(1, cooldown.get("retryAfter").getAsInt());
        Thread.sleep(1_000);
        // After a second the cooldown is over, and "three" is the second message in the minute.
        client.say("three");
        client.next("chat");
        Thread.sleep(1_000);
        client.say("four");
        // "four" would be the third message in the minute. That is the first offense, and the
        // default first mute of 5 minutes gives retryAfter 300.
        JsonObject muted = client.next("error");
        assertEquals("MUTED", muted.get("code").getAsString());
        assertEquals(300, muted.get("retryAfter").getAsInt());

        // The session is linked to Alex and Alex is muted. The refusal then names the player
        // account, even though the IP is muted too.
        server.web().setSessionLinkForTesting(onlySession(server), new PlayerLinkManager.PlayerLink("Alex"));
        server.plugin().getMuteStorageManager().mutePlayer("Alex", 60_000, 1);
        client.say("five");
        assertTrue(client.next("error").get("message").getAsString().startsWith("Player account 'Alex' is muted"));
        server.close();
        String state = Files.readString(server.data("mute_state.yml").toPath());
        // Without proxy headers the client is 127.0.0.1. Its single offense from the rate limit is
        // written to the file.
        assertTrue(state.contains("ip-127-0-0-1:\n    offenses: 1"), state);
    }

    @Test
    void j7JoinQuitAndDeathReachWebUsers() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            TestServer.Client client = server.connect();
            // Reads up to the first players frame so that the counts below follow from it.
            client.next("players");
            server.console("join Steve 127.0.0.5");
            JsonObject join = client.next("system");
            assertEquals("join", join.get("event").getAsString());
            assertEquals("Steve joined the game", join.get("message").getAsString());
            // One guest web session plus Steve in game gives a total of 2.
            assertEquals(2, client.next("players").get("total").getAsInt());
            server.console("death Steve");
            assertEquals("Steve died", client.next("system").get("message").getAsString());
            server.console("quit Steve");
            assertEquals("quit", client.next("system").get("event").getAsString());
            // After the quit only the guest remains.
            assertEquals(1, client.next("players").get("total").getAsInt());
        }
    }

    @Test
    void j8PlayersListMergesGamePlayersWebUsersAndGuests() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.console("join Steve 127.0.0.5");
            server.connect().next("welcome");
            // The lowercase link "steve" merges with in-game Steve into one entry. That entry
            // keeps the game's spelling and sets both inGame and web.
            server.web().setSessionLinkForTesting(onlySession(server), new PlayerLinkManager.PlayerLink("steve"));
            server.connect().next("welcome");
            // Picks the session that is still unlinked, whatever the iteration order.
            WsContext second = server.web().getWebSessions().stream()
                    .filter(s -> server.web().getSessionLink(s) == null).findFirst().orElseThrow();
            server.web().setSessionLinkForTesting(second, new PlayerLinkManager.PlayerLink("Zed"));
            server.connect().next("welcome");

            JsonArray players = com.google.gson.JsonParser.parseString(server.web().buildPlayersJson())
                    .getAsJsonObject().getAsJsonArray("players");
            // There are three entries: Steve, then Zed (linked and web-only), then the remaining
            // guest last.
            assertEquals(3, players.size());
            JsonObject steve = players.get(0).getAsJsonObject();
            assertEquals("Steve", steve.get("name").getAsString());
            assertTrue(steve.get("inGame").getAsBoolean() && steve.get("web").getAsBoolean());
            assertEquals("Zed", players.get(1).getAsJsonObject().get("name").getAsString());
            assertTrue(players.get(2).getAsJsonObject().get("isGuest").getAsBoolean());
        }
    }

    @Test
    void j9PlayerIpsRecordedLookedUpAndPruned() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.console("join Steve 127.0.0.5");
            server.console("quit Steve");
            server.console("join Steve 127.0.0.6");
            var tracker = server.plugin().getPlayerIpTracker();
            assertEquals("Steve", tracker.getPlayerNameByIp("127.0.0.5"));
            // Name lookup ignores case, and the player keeps both addresses.
            assertEquals(java.util.Set.of("127.0.0.5", "127.0.0.6"), tracker.getKnownIpsForPlayer("STEVE"));
            // Known names come back in lower case.
            assertTrue(tracker.getAllKnownPlayerNames().contains("steve"));
            // A lastSeen of 1 ms after the epoch is far older than the 90-day default retention,
            // so only this record is pruned.
            tracker.getPlayerIpsConfig().set("history.ip-127-0-0-5.lastSeen", 1L);
            assertEquals(1, tracker.pruneExpiredPlayerIps());
            assertEquals(java.util.Set.of("127.0.0.6"), tracker.getKnownIpsForPlayer("Steve"));
        }
    }

    @Test
    void j10PlayerMuteAppliesToKnownAndNewIps() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.console("join Steve 127.0.0.5");
            MuteStorageManager mutes = server.plugin().getMuteStorageManager();
            // The mute reaches the IP Steve joined from straight away.
            mutes.mutePlayer("Steve", 60_000, 2);
            assertTrue(server.web().isIpMuted("127.0.0.5"));
            assertEquals(2, mutes.getActivePlayerMutes().get("Steve").offenses());
            mutes.flushSync();
            // Player mutes are stored under the lowercase name, with the original spelling kept in
            // name.
            assertTrue(Files.readString(server.data("mute_state.yml").toPath()).contains("steve:\n    name: Steve"));
            server.console("quit Steve");
            server.console("join Steve 127.0.0.6");
            // The IP from a later join of the muted player is muted as well.
            assertTrue(server.web().isIpMuted("127.0.0.6"));
            assertTrue(mutes.unmutePlayer("Steve"));
            // Unmuting the player lifts the mutes on both IPs.
            assertFalse(server.web().isIpMuted("127.0.0.5") || server.web().isIpMuted("127.0.0.6"));
            assertTrue(mutes.getActivePlayerMutes().isEmpty());
        }
    }

    @Test
    void j11IpMuteListedAndRestoredAfterRestart() throws Exception {
        TestServer server = TestServer.start(root);
        server.web().muteIp("127.0.0.9", 60_000, 2);
        assertEquals(2, server.web().getActiveMutedIps().get("127.0.0.9").offenses());
        server.close();
        // A second server on the same root and port loads the flushed mute_state.yml, so the IP
        // mute and its offense count come back.
        try (TestServer restarted = new TestServer(root, server.port)) {
            assertTrue(restarted.web().isIpMuted("127.0.0.9"));
            assertEquals(2, restarted.web().getActiveMutedIps().get("127.0.0.9").offenses());
            // unmuteIp returns true when it removed a mute.
            assertTrue(restarted.web().unmuteIp("127.0.0.9"));
            assertFalse(restarted.web().isIpMuted("127.0.0.9"));
            assertTrue(restarted.web().getActiveMutedIps().isEmpty());
        }
    }

    @Test
    void j12DisconnectByIpGuestNameOrLinkedPlayer() throws Exception {
        try (TestServer server = TestServer.start(root, "trust-proxies: true")) {
            // trust-proxies is on, so X-Forwarded-For gives each client its own IP.
            TestServer.Client byIp = server.connect("X-Forwarded-For", "127.0.0.31");
            byIp.next("welcome");
            TestServer.Client byGuest = server.connect("X-Forwarded-For", "127.0.0.32");
            String guest = byGuest.next("welcome").get("name").getAsString();
            // Disconnects by IP; a null reason is accepted.
            assertTrue(server.web().disconnectWebSession("127.0.0.31", null));
            assertEquals(1008, byIp.awaitClose());
            // Guest names are matched ignoring case.
            assertTrue(server.web().disconnectWebSession(guest.toLowerCase(), "bye"));
            assertEquals(1008, byGuest.awaitClose());
            TestServer.Client linked = server.connect();
            linked.next("welcome");
            // Waiting until the two closed sessions are gone lets onlySession pick the new one.
            TestServer.await(() -> server.web().getWebSessions().size() == 1);
            server.web().setSessionLinkForTesting(onlySession(server), new PlayerLinkManager.PlayerLink("Alex"));
            // An unknown name returns false and leaves the session open.
            assertFalse(server.web().disconnectWebSession("Bob", null));
            assertTrue(server.web().disconnectWebSession("alex", null));
            assertEquals(1008, linked.awaitClose());
        }
    }

    @Test
    void j13HistoryKeptToSizeAndResizable() throws Exception {
        // A cooldown of 0 lets the three messages go out back to back, and the history keeps two
        // of them.
        try (TestServer server = TestServer.start(root, "chat-history-size: 2", "cooldown-seconds: 0")) {
            TestServer.Client client = server.connect();
            for (String text : new String[] {"a", "b", "c"}) {
                client.say(text);
                client.next("chat");
            }
            JsonArray history = server.connect().next("history").getAsJsonArray("messages");
            assertEquals(2, history.size());
            // "a" was dropped, so the oldest message kept is "b".
            assertEquals("b", history.get(0).getAsJsonObject().get("message").getAsString());
            // Shrinking the capacity to one drops "b" at once, without waiting for a new message.
            server.web().updateHistoryCapacity(1);
            assertEquals("c", server.web().getChatHistorySnapshot().get(0).message());
            assertEquals(1, server.web().getChatHistorySnapshot().size());
        }
    }

    @Test
    void j14ForwardedClientIpOnlyWithTrustedProxies() throws Exception {
        try (TestServer server = TestServer.start(root, "trust-proxies: true")) {
            server.connect("X-Forwarded-For", "127.0.0.41, 127.0.0.42").next("welcome");
            assertEquals(java.util.Set.of("127.0.0.42"), server.web().getActiveSessionIps());
        }
        try (TestServer server = TestServer.start(root, "trust-proxies: false")) {
            server.connect("X-Forwarded-For", "127.0.0.41").next("welcome");
            assertEquals(java.util.Set.of("127.0.0.1"), server.web().getActiveSessionIps());
        }
    }
}
