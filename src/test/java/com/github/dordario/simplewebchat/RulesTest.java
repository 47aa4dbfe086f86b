/*
 * Checks the rules beneath the jobs one at a time: anti-spam order and escalation, offense decay,
 * mute and IP-history storage, key encoding, the players merge, the web-server helpers, the
 * history buffer and the player listener. Some tests run against a started TestServer in a
 * temporary root. Others build AntiSpamManager, WebServerManager or ChatHistoryBuffer directly,
 * with no plugin.
 */
package com.github.dordario.simplewebchat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.listeners.PlayerListener;
import com.github.dordario.simplewebchat.managers.AntiSpamManager;
import com.github.dordario.simplewebchat.managers.AntiSpamManager.SpamCheckResult.Status;
import com.github.dordario.simplewebchat.managers.ChatHistoryBuffer;
import com.github.dordario.simplewebchat.managers.MuteStorageManager;
import com.github.dordario.simplewebchat.managers.PlayerIpTracker;
import com.github.dordario.simplewebchat.managers.WebServerManager;
import com.github.dordario.simplewebchat.managers.WebSocketProtocolHandler.ActiveWebUser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    @TempDir
    Path root;

    @Test
    void antiSpamGatesRunInOrderAndMutesEscalate() throws Exception {
        // Allows one message per minute. Mute durations are 5, 15, 60 and 1440 minutes for
        // offenses 1, 2, 3, and 4 and beyond.
        try (TestServer server = TestServer.start(root, "max-messages-per-minute: 1", "mute-duration-minutes: [5, 15, 60, 1440]")) {
            AntiSpamManager spam = server.web().getAntiSpamManager();
            long now = System.currentTimeMillis();
            assertTrue(spam.checkMessageAllowed("127.0.0.50", null).isAllowed());
            // The window is full, but the cooldown is checked first.
            assertEquals(Status.COOLDOWN, spam.checkMessageAllowed("127.0.0.50", null).status());
            server.web().muteIp("127.0.0.50", 60_000, 1);
            // An IP mute is reported even though the player Alex is not muted.
            assertEquals(Status.IP_MUTED, spam.checkMessageAllowed("127.0.0.50", "Alex").status());
            server.plugin().getMuteStorageManager().mutePlayer("Alex", 60_000, 1);
            // With both muted, the player mute is reported first, and the lowercase "alex" matches
            // the mute on "Alex".
            assertEquals(Status.PLAYER_MUTED, spam.checkMessageAllowed("127.0.0.50", "alex").status());

            // Each row holds the offenses already recorded and the expected mute minutes. 0
            // becomes offense 1 and 5 minutes (300 s), and 1 becomes offense 2 and 15 minutes (900
            // s). 9 becomes offense 10, past the end of the list, and takes the last entry, 1440
            // minutes (86,400 s).
            int[][] offensesAndMinutes = {{0, 5}, {1, 15}, {9, 1440}};
            for (int[] row : offensesAndMinutes) {
                // Offenses are stamped with now so no decay applies, and one recent send fills the
                // one-per-minute window.
                spam.setOffensesForTesting("127.0.0.51", row[0], now);
                spam.addRecentSendForTesting("127.0.0.51", now);
                AntiSpamManager.SpamCheckResult result = spam.checkMessageAllowed("127.0.0.51", null);
                assertEquals(Status.RATE_LIMITED, result.status());
                assertEquals(row[0] + 1, result.offensesToPersist());
                assertEquals(row[1] * 60L, result.retryAfterSeconds());
            }
        }
    }

    @Test
    void offensesDecayOneLevelPerWindow() {
        // Built with no plugin and a decay window of one hour.
        AntiSpamManager spam = new AntiSpamManager(null, () -> 3_600_000L);
        long now = System.currentTimeMillis();
        // 9,000,000 ms is two and a half hours, which is two full windows, so 3 decays to 1.
        spam.setOffensesForTesting("k", 3, now - 9_000_000L);
        assertEquals(1, spam.getOffensesForIp("k"));
        // Two windows take 2 down to 0.
        spam.setOffensesForTesting("k", 2, now - 9_000_000L);
        assertEquals(0, spam.getOffensesForIp("k"));
        // 3,000,000 ms is fifty minutes, less than one window, so 2 stays.
        spam.setOffensesForTesting("k", 2, now - 3_000_000L);
        assertEquals(2, spam.getOffensesForIp("k"));
    }

    @Test
    void unmuteKeepsOffenses() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // Unmuting clears the mute but keeps the three offenses, both in memory and in the
            // mutes section of the config.
            server.web().muteIp("127.0.0.52", 60_000, 3);
            assertTrue(server.web().unmuteIp("127.0.0.52"));
            assertFalse(server.web().isIpMuted("127.0.0.52"));
            assertEquals(3, server.web().getOffensesForIp("127.0.0.52"));
            assertEquals(3, server.plugin().getMuteConfig().getInt("mutes.ip-127-0-0-52.offenses", 0));
            // An IP with no record returns false.
            assertFalse(server.web().unmuteIp("127.0.0.53"));
        }
    }

    @Test
    void muteRecordsSurviveFlushAndFreshLoad() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            MuteStorageManager mutes = server.plugin().getMuteStorageManager();
            long until = System.currentTimeMillis() + 60_000;
            mutes.mutePlayer("Alex", 60_000, 2);
            mutes.persistMuteRecord("127.0.0.60", 1, Instant.ofEpochMilli(until), 40L);
            // An IPv6 record whose mute ended 1,000 ms after the epoch.
            mutes.persistMuteRecord("2001:db8::1", 2, Instant.ofEpochMilli(1_000), 50L);
            // A mutes entry whose key lacks the ip- prefix, which keyToIp maps to null.
            mutes.getMuteConfig().set("mutes.bogus.offenses", 4);
            mutes.flushSync();

            // A second manager on the same plugin reads the flushed file back.
            MuteStorageManager fresh = new MuteStorageManager(server.plugin(), server.plugin().getPlayerIpTracker());
            fresh.initStorage();
            assertEquals(2, fresh.getActivePlayerMutes().get("Alex").offenses());
            Map<String, long[]> data = fresh.getInitialMuteData();
            // Only the two IP records load: the bogus key is skipped, and the player mute is not
            // part of the IP data.
            assertEquals(2, data.size());
            // Each array holds the offenses, the mute end and the last offense time, in that
            // order.
            assertArrayEquals(new long[] {1, until, 40}, data.get("127.0.0.60"));
            // The past mute end loads as 0, so this record carries only its offenses and last
            // offense time.
            assertArrayEquals(new long[] {2, 0, 50}, data.get("2001:db8::1"));
        }
    }

    @Test
    void ipKeysEncodeBothFamilies() {
        // IPv4 dots become dashes and IPv6 colons become underscores, behind an ip- prefix, and
        // the mapping reverses exactly.
        assertEquals("ip-127-0-0-1", PlayerIpTracker.ipToKey("127.0.0.1"));
        assertEquals("127.0.0.1", PlayerIpTracker.keyToIp("ip-127-0-0-1"));
        assertEquals("ip-2001_db8__1", PlayerIpTracker.ipToKey("2001:db8::1"));
        assertEquals("2001:db8::1", PlayerIpTracker.keyToIp("ip-2001_db8__1"));
        // A key without the prefix decodes to null.
        assertNull(PlayerIpTracker.keyToIp("127-0-0-1"));
    }

    @Test
    void ipHistoryLoadsBothLayoutsAndPrunesStaleRecords() throws Exception {
        // The file is written into the data folder before start, so initStorage loads it.
        Path data = Files.createDirectories(root.resolve("plugins/SimpleWebChat"));
        long now = System.currentTimeMillis();
        // Three entries: a bare name, a name with a fresh lastSeen, and one last seen 100 days
        // ago, beyond the 90-day default.
        Files.writeString(data.resolve("player_ips.yml"), "history:\n"
                + "  ip-127-0-0-70: OldName\n"
                + "  ip-127-0-0-71:\n    name: Fresh\n    lastSeen: " + now + "\n"
                + "  ip-127-0-0-72:\n    name: Stale\n    lastSeen: " + (now - 100L * 86_400_000L) + "\n");
        try (TestServer server = TestServer.start(root)) {
            PlayerIpTracker tracker = server.plugin().getPlayerIpTracker();
            // The bare-name form still loads, and without a lastSeen it is not pruned.
            assertEquals("OldName", tracker.getPlayerNameByIp("127.0.0.70"));
            assertEquals("Fresh", tracker.getPlayerNameByIp("127.0.0.71"));
            // The stale record is pruned during load, so neither lookup finds it.
            assertNull(tracker.getPlayerNameByIp("127.0.0.72"));
            assertEquals(java.util.Set.of("127.0.0.70"), tracker.getKnownIpsForPlayer("oldname"));
            assertTrue(tracker.getKnownIpsForPlayer("Stale").isEmpty());
        }
    }

    @Test
    void playersJsonFollowsItsExample() {
        // Built with no plugin and port 0, and never started. The two protected hooks supply the
        // in-game names and the web users.
        WebServerManager manager = new WebServerManager(null, 0) {
            @Override
            protected List<String> getInGamePlayerNames() {
                return List.of("Alex", "bob");
            }

            @Override
            protected List<ActiveWebUser> getActiveWebUsersList() {
                return List.of(new ActiveWebUser("ALEX", "ALEX", "ALEX", false),
                        new ActiveWebUser("Bob", "Bob", "Bob", true), new ActiveWebUser("Cy", "Cy", "Cy", false));
            }
        };
        JsonObject json = JsonParser.parseString(manager.buildPlayersJson()).getAsJsonObject();
        // ALEX merges with in-game Alex, while guest Bob stays apart from in-game bob, so there
        // are four entries.
        assertEquals(4, json.get("total").getAsInt());
        // In-game players come first in their own order, then web-only linked users, then guests.
        // A merged entry keeps the in-game spelling and sets web.
        String[] names = {"Alex", "bob", "Cy", "Bob"};
        boolean[] web = {true, false, true, true};
        boolean[] guest = {false, false, false, true};
        for (int i = 0; i < names.length; i++) {
            JsonObject player = json.getAsJsonArray("players").get(i).getAsJsonObject();
            assertEquals(names[i], player.get("name").getAsString());
            assertEquals(web[i], player.get("web").getAsBoolean());
            assertEquals(guest[i], player.get("isGuest").getAsBoolean());
        }
    }

    @Test
    void webServerHelpers() {
        // A BindException cause or the "Address already in use" message counts as a port conflict;
        // other errors and null do not.
        assertTrue(WebServerManager.isPortConflict(new RuntimeException(new BindException())));
        assertTrue(WebServerManager.isPortConflict(new IllegalStateException("Address already in use")));
        assertFalse(WebServerManager.isPortConflict(new IllegalStateException("boom")));
        assertFalse(WebServerManager.isPortConflict(null));

        // The largest whole unit is used, rounded down: 59,999 ms is 59 seconds and 90,000 ms is 1
        // minute.
        assertEquals("59 second(s)", WebServerManager.formatDuration(59_999));
        assertEquals("1 minute(s)", WebServerManager.formatDuration(90_000));
        assertEquals("2 hour(s)", WebServerManager.formatDuration(7_200_000));
        assertEquals("1 day(s)", WebServerManager.formatDuration(86_400_000));

        InetSocketAddress remote = new InetSocketAddress("127.0.0.80", 1234);
        // With trust on, the last entry of the trimmed forwarded list wins, and a blank list falls
        // back to X-Real-IP.
        assertEquals("127.0.0.82", WebServerManager.resolveClientIp(true, " 127.0.0.81 , 127.0.0.82 ", "127.0.0.83", remote));
        assertEquals("127.0.0.83", WebServerManager.resolveClientIp(true, " ", "127.0.0.83", remote));
        // With trust off, both headers are ignored and the remote address is used. With nothing
        // given at all, the result is 127.0.0.1.
        assertEquals("127.0.0.80", WebServerManager.resolveClientIp(false, "127.0.0.81", "127.0.0.83", remote));
        assertEquals("127.0.0.1", WebServerManager.resolveClientIp(false, null, null, null));
    }

    @Test
    void historyDropsOldestAtCapacityAndOnResize() {
        // The supplier is read on every add, so the capacity can change between adds.
        AtomicInteger capacity = new AtomicInteger(2);
        ChatHistoryBuffer history = new ChatHistoryBuffer(capacity::get);
        history.addMessage("A", "one", 1);
        history.addEvent("system", "join", "B joined", 2);
        history.addMessage("A", "three", 3);
        List<WebServerManager.ChatMessage> snapshot = history.getSnapshot();
        // The third add pushes the first message out of the two-entry buffer.
        assertEquals(List.of("B joined", "three"), snapshot.stream().map(WebServerManager.ChatMessage::message).toList());
        JsonObject event = JsonParser.parseString(history.toJson()).getAsJsonObject().getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("join", event.get("event").getAsString());
        // Events carry an event field and omit sender.
        assertFalse(event.has("sender"));
        // Shrinking trims at once, keeping the newest message.
        history.updateCapacity(1);
        assertEquals("three", history.getSnapshot().get(0).message());
        assertEquals(1, history.getSnapshot().size());
    }

    @Test
    void playerEventsUseFallbackTextSkipBlankAndHonourToggles() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            TestServer.Client client = server.connect();
            client.next("players");
            PlayerListener listener = new PlayerListener(server.plugin());
            // A player with a name and no address, which is all the listener's handlers need here.
            Player alex = new Player() {
                public String getName() {
                    return "Alex";
                }

                public InetSocketAddress getAddress() {
                    return null;
                }
            };
            // A null join message falls back to "Alex joined the game".
            listener.onPlayerJoin(new PlayerJoinEvent(alex, null));
            assertEquals("Alex joined the game", client.next("system").get("message").getAsString());
            // A blank quit message sends no system frame, so the next system frame read is the
            // death.
            listener.onPlayerQuit(new PlayerQuitEvent(alex, Component.text("  ")));
            // A null death message falls back to "Alex died".
            listener.onPlayerDeath(new PlayerDeathEvent(alex, null));
            assertEquals("Alex died", client.next("system").get("message").getAsString());

            for (String toggle : new String[] {"broadcast-join", "broadcast-quit", "broadcast-death"}) {
                // The toggles are set in memory and read on each event, so they apply at once.
                server.plugin().getConfig().set(toggle, false);
            }
            listener.onPlayerJoin(new PlayerJoinEvent(alex, Component.text("joined")));
            listener.onPlayerQuit(new PlayerQuitEvent(alex, Component.text("left")));
            listener.onPlayerDeath(new PlayerDeathEvent(alex, Component.text("died")));
            // The join still refreshes the players list, even though no system frame is sent.
            client.next("players");
            // A final marker event shows that none of the three switched-off events reached the
            // client before it.
            server.web().broadcastServerEvent("marker", "end");
            assertEquals("marker", client.next("system").get("event").getAsString());
        }
    }
}
