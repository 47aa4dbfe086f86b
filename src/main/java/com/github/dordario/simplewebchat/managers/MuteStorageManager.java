/*
 * Keeps player and IP mute records in one in-memory YAML document that mirrors mute_state.yml,
 * with a "players" section keyed by lowercased name and a "mutes" section keyed by encoded IP.
 * initStorage must run first; until then muteConfig is null, so reads return false, zero or empty
 * maps and record writes are dropped. Every change is made under mutesLock, marks the state dirty
 * and requests a debounced flush, which snapshots the YAML on the main thread and writes it
 * asynchronously, while flushSync writes at once. Player mutes and unmutes are also pushed to
 * every IP that PlayerIpTracker knows for that player, through the web server manager.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 禁言存储管理器
 * 负责 mute_state.yml 文件的读写，包括玩家禁言和 IP 禁言的持久化。
 */
public class MuteStorageManager {

    private final SimpleWebChat plugin;
    private final PlayerIpTracker playerIpTracker;

    // --- 禁言状态持久化 (mute_state.yml) ---
    private File muteFile;
    /**
     * Guarded by mutesLock; null until initStorage has loaded the file.
     */
    private FileConfiguration muteConfig;
    // 延迟落盘：变更后置位 dirty，由防抖 latch 合并后批量写入。
    private volatile boolean mutesDirty = false;
    /**
     * Ensures that at most one delayed flush is pending; the flag is cleared inside the flush
     * task, so a change made after the snapshot schedules a fresh flush.
     */
    private final AtomicBoolean mutesFlushScheduled = new AtomicBoolean(false);

    // 线程安全锁，保护 muteConfig 的并发访问
    private final Object mutesLock = new Object();

    // 防抖延迟（10秒 = 200 ticks）
    private static final long SAVE_DEBOUNCE_TICKS = 200L;

    public MuteStorageManager(SimpleWebChat plugin, PlayerIpTracker playerIpTracker) {
        this.plugin = plugin;
        this.playerIpTracker = playerIpTracker;
    }

    // --- 存储初始化 ---

    /**
     * 初始化禁言存储：加载 mute_state.yml
     */
    public void initStorage() {
        // Without a plugin the file is placed in the process working directory.
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File(".");
        muteFile = new File(dataFolder, "mute_state.yml");

        if (!muteFile.exists()) {
            try {
                if (muteFile.getParentFile() != null && !muteFile.getParentFile().exists()) {
                    muteFile.getParentFile().mkdirs();
                }
                // A creation failure is only logged, and loading still proceeds below.
                muteFile.createNewFile();
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Could not create mute_state.yml: " + e.getMessage());
                }
            }
        }
        synchronized (mutesLock) {
            // Replaces the whole in-memory document, so any change that was not yet flushed is
            // discarded.
            muteConfig = YamlConfiguration.loadConfiguration(muteFile);
        }
    }

    // --- 玩家禁言管理 ---

    /**
     * 禁言玩家：记录到 mute_state.yml，并自动禁言该玩家的所有已知 IP
     */
    public void mutePlayer(String playerName, long durationMs, int offenses) {
        if (playerName == null || playerName.isBlank()) return;

        long now = System.currentTimeMillis();
        // Example: now = 1,000,000 and durationMs = 60,000 give muteUntilMs = 1,060,000. A zero or
        // negative duration yields a time that is not after now, so isPlayerMuted reports false at
        // once.
        long muteUntilMs = now + durationMs;
        // Lowercasing makes "Steve" and "steve" share one record, while the original spelling is
        // kept under ".name".
        String key = playerName.toLowerCase();

        synchronized (mutesLock) {
            // Before initStorage the player record is dropped, but the IP mutes below are still
            // applied.
            if (muteConfig != null) {
                muteConfig.set("players." + key + ".name", playerName);
                muteConfig.set("players." + key + ".muteUntilMs", muteUntilMs);
                muteConfig.set("players." + key + ".offenses", offenses);
                muteConfig.set("players." + key + ".lastOffenseMs", now);
                mutesDirty = true;
            }
        }
        scheduleMutesFlush();

        // 禁言该玩家的所有已知 IP
        Set<String> knownIps = playerIpTracker != null ? playerIpTracker.getKnownIpsForPlayer(playerName) : (plugin != null ? plugin.getKnownIpsForPlayer(playerName) : Set.of());
        if (plugin != null && plugin.getWebServerManager() != null) {
            for (String ip : knownIps) {
                // Each known IP receives the same duration and offense count as the player.
                plugin.getWebServerManager().muteIp(ip, durationMs, offenses);
            }
        }
    }

    /**
     * 解除玩家禁言：从 mute_state.yml 移除，并同时解除其所有已知 IP 的禁言
     */
    public boolean unmutePlayer(String playerName) {
        if (playerName == null || playerName.isBlank()) return false;
        String key = playerName.toLowerCase();
        boolean removed = false;

        synchronized (mutesLock) {
            if (muteConfig != null && muteConfig.contains("players." + key)) {
                // Setting the path to null removes the whole player subsection.
                muteConfig.set("players." + key, null);
                removed = true;
                mutesDirty = true;
            }
        }
        if (removed) scheduleMutesFlush();

        // 解除该玩家所有已知 IP 的禁言
        Set<String> knownIps = playerIpTracker != null ? playerIpTracker.getKnownIpsForPlayer(playerName) : (plugin != null ? plugin.getKnownIpsForPlayer(playerName) : Set.of());
        if (plugin != null && plugin.getWebServerManager() != null) {
            for (String ip : knownIps) {
                plugin.getWebServerManager().unmuteIp(ip);
            }
        }

        return removed;
    }

    /**
     * 检查玩家是否被禁言
     */
    public boolean isPlayerMuted(String playerName) {
        if (playerName == null || playerName.isBlank()) return false;
        String key = playerName.toLowerCase();
        synchronized (mutesLock) {
            if (muteConfig == null) return false;
            // A missing record defaults to 0, which is always in the past, so it reads as not
            // muted.
            long muteUntilMs = muteConfig.getLong("players." + key + ".muteUntilMs", 0);
            return muteUntilMs > System.currentTimeMillis();
        }
    }

    /**
     * 获取玩家禁言剩余毫秒数（未被禁言返回 0）
     */
    public long getPlayerMuteRemainingMs(String playerName) {
        if (playerName == null || playerName.isBlank()) return 0;
        String key = playerName.toLowerCase();
        synchronized (mutesLock) {
            if (muteConfig == null) return 0;
            long muteUntilMs = muteConfig.getLong("players." + key + ".muteUntilMs", 0);
            long now = System.currentTimeMillis();
            // Example: muteUntilMs = 1,060,000 and now = 1,000,000 give 60,000; once now passes
            // muteUntilMs the result is 0.
            return muteUntilMs > now ? (muteUntilMs - now) : 0;
        }
    }

    /**
     * 获取所有当前被禁言的玩家信息（仅未过期的）
     */
    public Map<String, SimpleWebChat.PlayerMuteInfo> getActivePlayerMutes() {
        Map<String, SimpleWebChat.PlayerMuteInfo> map = new HashMap<>();
        long now = System.currentTimeMillis();
        synchronized (mutesLock) {
            if (muteConfig == null) return map;
            ConfigurationSection section = muteConfig.getConfigurationSection("players");
            if (section != null) {
                // Expired entries stay in the file but are skipped here; the result is keyed by
                // the stored display name, not the lowercase key.
                for (String key : section.getKeys(false)) {
                    long muteUntilMs = muteConfig.getLong("players." + key + ".muteUntilMs", 0);
                    if (muteUntilMs > now) {
                        // The name falls back to the YAML key, and the offense count falls back to
                        // 1.
                        String name = muteConfig.getString("players." + key + ".name", key);
                        int offenses = muteConfig.getInt("players." + key + ".offenses", 1);
                        long lastOffenseMs = muteConfig.getLong("players." + key + ".lastOffenseMs", 0);
                        map.put(name, new SimpleWebChat.PlayerMuteInfo(name, muteUntilMs, offenses, lastOffenseMs));
                    }
                }
            }
        }
        return map;
    }

    /**
     * 当玩家绑定新IP时，检查该玩家是否被禁言，若是则同步禁言到该 IP
     */
    public void checkAndApplyPlayerMuteToIp(String playerName, String ip) {
        if (playerName == null || ip == null) return;
        // Passing the remaining time makes the IP mute end together with the player mute; the
        // offense count is fixed at 1.
        long remainingMs = getPlayerMuteRemainingMs(playerName);
        if (remainingMs > 0) {
            if (plugin != null && plugin.getWebServerManager() != null) {
                plugin.getWebServerManager().muteIp(ip, remainingMs, 1);
            }
        }
    }

    // --- IP 禁言持久化 ---

    /**
     * 读取活动禁言 + 违规记录。
     * 返回 Map: ip → long[]{offenses, muteUntilMs, lastOffenseMs}。
     * 直接读内存（已被 initStorage 加载）。
     */
    public Map<String, long[]> getInitialMuteData() {
        Map<String, long[]> result = new HashMap<>();
        synchronized (mutesLock) {
            if (muteConfig == null) return result;
            // mutes 节存储所有 IP 的违规记录（含非禁言）
            ConfigurationSection parent = muteConfig.getConfigurationSection("mutes");
            if (parent == null) return result;
            long now = System.currentTimeMillis();
            for (String key : parent.getKeys(false)) {
                String path = "mutes." + key;
                int offenses = muteConfig.getInt(path + ".offenses", 0);
                // Entries without a positive offense count are skipped.
                if (offenses <= 0) continue;
                long muteUntilMs = muteConfig.getLong(path + ".muteUntilMs", 0);
                long lastOffenseMs = muteConfig.getLong(path + ".lastOffenseMs", 0);
                // 已过期的禁言：只保留违规记录（offenses/lastOffenseMs），muteUntil置0
                if (muteUntilMs > 0 && muteUntilMs <= now) {
                    muteUntilMs = 0;
                }
                // Keys without the "ip-" prefix decode to null and are skipped.
                String ip = PlayerIpTracker.keyToIp(key);
                if (ip != null) {
                    result.put(ip, new long[]{offenses, muteUntilMs, lastOffenseMs});
                }
            }
        }
        return result;
    }

    /**
     * 禁言记录持久化方法：设 dirty + 调度延迟批量写入，lastOffenseMs 取当前时间。
     */
    public void persistMuteRecord(String ip, int offenses, Instant muteUntil) {
        persistMuteRecord(ip, offenses, muteUntil, System.currentTimeMillis());
    }

    /**
     * 禁言记录持久化方法（带 lastOffenseMs）。
     * 写入完整的基本信息（offenses, muteUntilMs, lastOffenseMs）。
     */
    public void persistMuteRecord(String ip, int offenses, Instant muteUntil, long lastOffenseMs) {
        String key = PlayerIpTracker.ipToKey(ip);
        if (key == null) return;
        // A null, zero or negative instant is stored as 0, meaning no active mute.
        long muteUntilMs = (muteUntil != null && muteUntil.toEpochMilli() > 0)
                ? muteUntil.toEpochMilli() : 0;
        synchronized (mutesLock) {
            if (muteConfig != null) {
                muteConfig.set("mutes." + key + ".offenses", offenses);
                muteConfig.set("mutes." + key + ".muteUntilMs", muteUntilMs);
                muteConfig.set("mutes." + key + ".lastOffenseMs", lastOffenseMs);
                mutesDirty = true;
            }
        }
        scheduleMutesFlush();
    }

    /**
     * 防抖落盘公开方法：通过 200 tick 延迟合并多次写入，减少磁盘 IO。
     */
    public void scheduleMutesFlush() {
        // Dirty is set even when the plugin is disabled, so a later flushSync still writes the
        // change.
        mutesDirty = true;
        if (plugin == null || !plugin.isEnabled()) return;
        // Only the caller that flips the flag schedules the task; calls within the next 200 ticks
        // rely on the task that is already pending.
        if (mutesFlushScheduled.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                String snapshot;
                synchronized (mutesLock) {
                    // The flags are cleared under the lock before the snapshot, so any change made
                    // after it marks the state dirty again and schedules another flush.
                    mutesFlushScheduled.set(false);
                    mutesDirty = false;
                    if (muteConfig == null || muteFile == null) return;
                    // The YAML is serialized on the main thread while the lock is held; the async
                    // task only writes the resulting string and never touches muteConfig.
                    snapshot = muteConfig.saveToString();
                }
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        Files.writeString(muteFile.toPath(), snapshot);
                    } catch (IOException e) {
                        // Marked dirty again, so the next flush or flushSync retries the write.
                        mutesDirty = true;
                        plugin.getLogger().severe("Could not save mute_state.yml: " + e.getMessage());
                    }
                });
            }, SAVE_DEBOUNCE_TICKS);
        }
    }

    /**
     * 同步落盘：立即写入磁盘，用于服务器关闭时防止数据丢失。
     */
    public void flushSync() {
        // Writes only when something has changed since the last flush snapshot.
        if (mutesDirty && muteFile != null && muteConfig != null) {
            try {
                String yaml;
                synchronized (mutesLock) {
                    yaml = muteConfig.saveToString();
                }
                // The dirty flag is cleared only after a successful write, so a failed write
                // leaves the state dirty.
                Files.writeString(muteFile.toPath(), yaml);
                mutesDirty = false;
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Failed to flush mute_state.yml on shutdown: " + e.getMessage());
                }
            }
        }
    }

    // --- Getters ---

    public Object getMutesLock() {
        // Exposed so that code using getMuteConfig directly can synchronize on the same lock.
        return mutesLock;
    }

    public FileConfiguration getMuteConfig() {
        return muteConfig;
    }

    public boolean isDirty() {
        return mutesDirty;
    }
}
