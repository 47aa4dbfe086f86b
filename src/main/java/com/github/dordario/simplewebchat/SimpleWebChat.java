/*
 * The plugin's main class. onEnable writes the default config and web page into the data folder,
 * loads the IP history and the mute records, starts the web server and registers the player
 * listener; onDisable stops the web server and writes both YAML files. The other members read
 * the settings from config.yml on each call and hand the IP and mute calls of the managers on to
 * the PlayerIpTracker and MuteStorageManager created here.
 */
package com.github.dordario.simplewebchat;

import com.github.dordario.simplewebchat.listeners.PlayerListener;
import com.github.dordario.simplewebchat.managers.MuteStorageManager;
import com.github.dordario.simplewebchat.managers.PlayerIpTracker;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleWebChat extends JavaPlugin {

    /**
     * One player's mute as a value: the name, the mute end and last offense time in milliseconds,
     * and the offense count.
     */
    public record PlayerMuteInfo(String name, long muteUntilMs, int offenses, long lastOffenseMs) {}

    /**
     * These fields are set in onEnable and used by the getters and delegating methods below. Any
     * of those calls before enable finds them null.
     */
    private PlayerIpTracker playerIpTracker;
    private MuteStorageManager muteStorageManager;
    private WebServerManager webServerManager;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when none exists, so a server's edited
        // settings are kept.
        saveDefaultConfig();
        // The existence check keeps an edited page and calls saveResource only for a missing file.
        if (!new File(getDataFolder(), "web/index.html").exists()) {
            saveResource("web/index.html", false);
        }
        // The tracker is created and loaded first because the mute manager takes it in its
        // constructor.
        playerIpTracker = new PlayerIpTracker(this);
        playerIpTracker.initStorage();
        muteStorageManager = new MuteStorageManager(this, playerIpTracker);
        muteStorageManager.initStorage();
        // The port is read once, here. A changed web-server-port takes effect only at the next
        // enable, unlike the settings below, which are read on every call.
        webServerManager = new WebServerManager(this, getConfig().getInt("web-server-port", 8080));
        webServerManager.start();
        // The listener is registered last, after both stores are loaded and the web server is
        // running.
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
    }

    @Override
    public void onDisable() {
        // The web server stops before the flushes, so no web session is still adding mute records
        // while mute_state.yml and player_ips.yml are written.
        webServerManager.stop();
        muteStorageManager.flushSync();
        playerIpTracker.flushSync();
    }

    public WebServerManager getWebServerManager() {
        return webServerManager;
    }

    public MuteStorageManager getMuteStorageManager() {
        return muteStorageManager;
    }

    public PlayerIpTracker getPlayerIpTracker() {
        return playerIpTracker;
    }

    // --- Player IPs ---

    public void trackPlayer(Player player) {
        playerIpTracker.trackPlayer(player);
    }

    public String ipToKey(String ip) {
        return PlayerIpTracker.ipToKey(ip);
    }

    public String getPlayerNameByIp(String ip) {
        return playerIpTracker.getPlayerNameByIp(ip);
    }

    public Set<String> getKnownIpsForPlayer(String playerName) {
        return playerIpTracker.getKnownIpsForPlayer(playerName);
    }

    public List<String> getOnlinePlayerNames() {
        return playerIpTracker.getOnlinePlayerNames();
    }

    // --- Mutes ---

    public boolean isPlayerMuted(String playerName) {
        return muteStorageManager.isPlayerMuted(playerName);
    }

    public long getPlayerMuteRemainingMs(String playerName) {
        return muteStorageManager.getPlayerMuteRemainingMs(playerName);
    }

    public void checkAndApplyPlayerMuteToIp(String playerName, String ip) {
        muteStorageManager.checkAndApplyPlayerMuteToIp(playerName, ip);
    }

    public void persistMuteRecord(String ip, int offenses, Instant muteUntil, long lastOffenseMs) {
        muteStorageManager.persistMuteRecord(ip, offenses, muteUntil, lastOffenseMs);
    }

    public Map<String, long[]> getInitialMuteData() {
        return muteStorageManager.getInitialMuteData();
    }

    public Object getMutesLock() {
        return muteStorageManager.getMutesLock();
    }

    public FileConfiguration getMuteConfig() {
        return muteStorageManager.getMuteConfig();
    }

    // --- Settings (config.yml) ---

    public int getMaxSessions() {
        // Each getter reads the loaded config on every call, so a changed or reloaded value
        // applies from the next use. The second argument is used when the key is absent.
        return getConfig().getInt("max-sessions", 100);
    }

    public int getMaxSessionsPerIp() {
        return getConfig().getInt("max-sessions-per-ip", 5);
    }

    public int getChatHistorySize() {
        return getConfig().getInt("chat-history-size", 30);
    }

    public boolean isTrustProxies() {
        return getConfig().getBoolean("trust-proxies", false);
    }

    public boolean isAllowFormatting() {
        return getConfig().getBoolean("allow-formatting", false);
    }

    public boolean isBroadcastJoin() {
        return getConfig().getBoolean("broadcast-join", true);
    }

    public boolean isBroadcastQuit() {
        return getConfig().getBoolean("broadcast-quit", true);
    }

    public boolean isBroadcastDeath() {
        return getConfig().getBoolean("broadcast-death", true);
    }

    public int getCooldownSeconds() {
        return getConfig().getInt("cooldown-seconds", 3);
    }

    public int getMaxMessagesPerMinute() {
        return getConfig().getInt("max-messages-per-minute", 20);
    }

    /** The first offense takes the first entry of mute-duration-minutes; later ones past the end take the last. */
    public long getMuteDurationMinutes(int offenses) {
        List<Integer> durations = getConfig().getIntegerList("mute-duration-minutes");
        // An empty or missing list falls back to five minutes.
        if (durations.isEmpty()) return 5;
        // The offense count is clamped to the range 1 to size and turned into an index. With [5,
        // 15, 60, 1440], offenses of 0 or 1 give index 0 and 5 minutes, 2 gives 15, and 9 clamps
        // to 4 and gives 1440.
        return durations.get(Math.min(Math.max(offenses, 1), durations.size()) - 1);
    }

    public long getOffenseDecayMs() {
        // Converts hours to milliseconds in long arithmetic; the default of 168 hours is
        // 604,800,000 ms.
        return getConfig().getLong("offense-decay-hours", 168) * 3_600_000L;
    }

    public long getPlayerIpRetentionMs() {
        // Converts days to milliseconds. The default of 90 days is 7,776,000,000 ms, which is
        // beyond the int range, so the multiplier is a long.
        return getConfig().getLong("player-ip-retention-days", 90) * 86_400_000L;
    }
}
