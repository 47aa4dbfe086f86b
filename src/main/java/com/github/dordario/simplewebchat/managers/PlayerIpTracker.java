/*
 * Records which player names have used which IPs, both in a Guava cache from IP to name and in the
 * "history" section of player_ips.yml, keyed by encoded IP with a name and a lastSeen time.
 * initStorage loads the file, fills the cache from both entry layouts (a subsection with name, or
 * a plain name string) and prunes stale entries. trackPlayerIp updates the cache and the YAML,
 * schedules a debounced save and lets the plugin extend an active player mute to the new IP.
 * Lookups by name scan the online players and then the whole history section, and ipToKey/keyToIp
 * define the key encoding that MuteStorageManager also uses.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 玩家IP追踪器
 * 负责 player_ips.yml 文件的读写，内存缓存 IP-玩家映射，
 * 在线玩家查询，以及玩家IP过期清理。
 */
public class PlayerIpTracker {

    private final SimpleWebChat plugin;

    // IP 追踪：ip → 玩家名，内存缓存加速查询
    private final Cache<String, String> ipToPlayerName;

    // 玩家IP持久化映射，防重启丢失（支持多IP）
    private File playerIpsFile;
    /**
     * Null until initStorage; trackPlayerIp still updates the cache before that, but skips the
     * YAML.
     */
    private FileConfiguration playerIpsConfig;
    private volatile boolean playerIpsDirty = false;
    /**
     * Prevents more than one debounced flush from being pending at a time; it is cleared when the
     * scheduled task runs.
     */
    private final AtomicBoolean playerIpsFlushScheduled = new AtomicBoolean(false);

    // 防抖延迟（10秒 = 200 ticks）
    private static final long SAVE_DEBOUNCE_TICKS = 200L;

    public PlayerIpTracker(SimpleWebChat plugin) {
        this.plugin = plugin;
        // 内存缓存：IP 三个月不访问则过期，上限 10000 条
        this.ipToPlayerName = CacheBuilder.newBuilder()
                .expireAfterAccess(90, TimeUnit.DAYS)
                .maximumSize(10000)
                .build();
    }

    // --- 存储初始化 ---

    /**
     * 初始化 IP 存储：加载 player_ips.yml
     */
    public void initStorage() {
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File(".");
        playerIpsFile = new File(dataFolder, "player_ips.yml");
        if (!playerIpsFile.exists()) {
            try {
                if (playerIpsFile.getParentFile() != null && !playerIpsFile.getParentFile().exists()) {
                    playerIpsFile.getParentFile().mkdirs();
                }
                playerIpsFile.createNewFile();
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Could not create player_ips.yml: " + e.getMessage());
                }
            }
        }
        // A creation failure above is only logged, and loading still proceeds.
        playerIpsConfig = YamlConfiguration.loadConfiguration(playerIpsFile);
        // 启动时加载映射到 Cache
        ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
        if (section != null) {
            for (String yamlKey : section.getKeys(false)) {
                String ip = keyToIp(yamlKey);
                if (ip == null) continue;
                String name = null;
                // Handles both layouts: a subsection holding name and lastSeen, or a plain string
                // holding only the name.
                if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                    name = playerIpsConfig.getString("history." + yamlKey + ".name");
                } else {
                    name = playerIpsConfig.getString("history." + yamlKey);
                }
                if (name != null) {
                    ipToPlayerName.put(ip, name);
                }
            }
        }
        // 启动时清理过期玩家IP记录
        pruneExpiredPlayerIps();
    }

    // --- IP 追踪 ---

    /**
     * 追踪在线玩家 IP 映射（延迟落盘）。
     */
    public void trackPlayer(Player player) {
        if (player == null) return;
        String ip = getPlayerIp(player);
        if (ip == null) return;
        trackPlayerIp(player.getName(), ip);
    }

    /**
     * 记录玩家IP到历史文件
     */
    public void trackPlayerIp(String playerName, String ip) {
        if (playerName == null || ip == null) return;
        long now = System.currentTimeMillis();
        String yamlKey = ipToKey(ip);
        // The cache is updated even before initStorage.
        ipToPlayerName.put(ip, playerName);
        // 延迟落盘
        if (playerIpsConfig != null) {
            playerIpsConfig.set("history." + yamlKey + ".name", playerName);
            // Each call refreshes lastSeen, which restarts the retention clock that
            // pruneExpiredPlayerIps checks.
            playerIpsConfig.set("history." + yamlKey + ".lastSeen", now);
            schedulePlayerIpsFlush();
        }
        // 检查该玩家是否正在禁言，若是则自动禁言此 IP
        if (plugin != null) {
            // Runs after the IP is recorded, so the plugin can apply an active player mute to this
            // IP.
            plugin.checkAndApplyPlayerMuteToIp(playerName, ip);
        }
    }

    /**
     * 根据 IP 获取玩家名（无映射时返回 null）
     */
    public String getPlayerNameByIp(String ip) {
        if (ip == null) return null;
        // Reads only the cache, so it returns null for an IP that was evicted by the access expiry
        // or the size limit, even when the YAML still holds it.
        return ipToPlayerName.getIfPresent(ip);
    }

    /**
     * 获取所有在线玩家名列表
     */
    public List<String> getOnlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .toList();
    }

    /**
     * 从在线玩家及 player_ips.yml 持久映射中查找某个玩家名的所有已知 IP
     */
    public Set<String> getKnownIpsForPlayer(String playerName) {
        // The insertion order puts the IPs of online players first, and the set drops duplicates
        // that are found in both sources.
        Set<String> ips = new LinkedHashSet<>();
        if (playerName == null || playerName.isBlank()) return ips;
        // 1. 检查在线玩家（包含IP）
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Names are matched case-insensitively, as in the YAML scan below.
            if (p.getName().equalsIgnoreCase(playerName)) {
                String ip = getPlayerIp(p);
                if (ip != null) ips.add(ip);
            }
        }
        // 2. 检查持久化 YAML 映射（新格式 + 旧格式兼容）
        if (playerIpsConfig == null) return ips;
        ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
        if (section != null) {
            for (String yamlKey : section.getKeys(false)) {
                String name = null;
                if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                    name = playerIpsConfig.getString("history." + yamlKey + ".name");
                } else {
                    name = playerIpsConfig.getString("history." + yamlKey);
                }
                if (name != null && name.equalsIgnoreCase(playerName)) {
                    String ip = keyToIp(yamlKey);
                    if (ip != null) ips.add(ip);
                }
            }
        }
        return ips;
    }

    /**
     * 获取所有已知玩家名（包括在线和持久记录）
     */
    public Set<String> getAllKnownPlayerNames() {
        // The case-insensitive set keeps the first spelling that is added, so the casing of online
        // players wins over the stored names.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // 在线玩家
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        // 持久化映射（新格式 + 旧格式兼容）
        if (playerIpsConfig == null) return names;
        ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
        if (section != null) {
            for (String yamlKey : section.getKeys(false)) {
                String name = null;
                if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                    name = playerIpsConfig.getString("history." + yamlKey + ".name");
                } else {
                    name = playerIpsConfig.getString("history." + yamlKey);
                }
                if (name != null && !name.isBlank()) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    // --- 过期清理 ---

    /**
     * 清理超过 playerIpRetentionMs 未更新的玩家IP记录
     */
    public synchronized int pruneExpiredPlayerIps() {
        if (playerIpsConfig == null) return 0;
        // Zero or a negative retention disables pruning entirely.
        long retentionMs = plugin != null ? plugin.getPlayerIpRetentionMs() : 7776000000L;
        if (retentionMs <= 0) return 0;
        ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
        if (section == null) return 0;
        long now = System.currentTimeMillis();
        int pruned = 0;
        // The keys are copied because entries are removed during the loop.
        for (String yamlKey : new HashSet<>(section.getKeys(false))) {
            long lastSeen = 0;
            // Plain-string entries have no lastSeen, stay at 0 and are never pruned.
            if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                lastSeen = playerIpsConfig.getLong("history." + yamlKey + ".lastSeen", 0);
            }
            // Example: retention = 1,000, now = 5,000 and lastSeen = 3,000 give 2,000 > 1,000, so
            // the entry is removed.
            if (lastSeen > 0 && (now - lastSeen) > retentionMs) {
                playerIpsConfig.set("history." + yamlKey, null);
                String ip = keyToIp(yamlKey);
                if (ip != null) {
                    ipToPlayerName.invalidate(ip);
                }
                pruned++;
            }
        }
        if (pruned > 0) {
            schedulePlayerIpsFlush();
        }
        return pruned;
    }

    // --- 落盘 ---

    /**
     * 防抖落盘玩家IP映射：保存到 player_ips.yml。
     */
    public void schedulePlayerIpsFlush() {
        playerIpsDirty = true;
        // Dirty is still set when the plugin is disabled, so flushSync can write the change later.
        if (plugin == null || !plugin.isEnabled()) return;
        if (playerIpsFlushScheduled.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The flags are cleared before the snapshot, so a change made after it schedules a
                // new flush.
                playerIpsFlushScheduled.set(false);
                playerIpsDirty = false;
                if (playerIpsConfig == null || playerIpsFile == null) return;
                // The YAML is serialized on the main thread; the async task only writes the
                // string.
                String snapshot = playerIpsConfig.saveToString();
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        Files.writeString(playerIpsFile.toPath(), snapshot);
                    } catch (IOException e) {
                        plugin.getLogger().severe("Could not save player_ips.yml: " + e.getMessage());
                    }
                });
            }, SAVE_DEBOUNCE_TICKS);
        }
    }

    /**
     * 同步落盘玩家IP映射：立即写入磁盘，用于服务器关闭时防止数据丢失。
     */
    public void flushSync() {
        if (playerIpsDirty && playerIpsFile != null && playerIpsConfig != null) {
            try {
                Files.writeString(playerIpsFile.toPath(), playerIpsConfig.saveToString());
                // The dirty flag is cleared only after a successful write.
                playerIpsDirty = false;
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Failed to flush player_ips.yml on shutdown: " + e.getMessage());
                }
            }
        }
        // 清空内存缓存
        ipToPlayerName.invalidateAll();
    }

    // --- 工具方法 ---

    /**
     * 获取 Player 的 IP 地址
     */
    public static String getPlayerIp(Player player) {
        if (player == null) return null;
        // Returns null when the player has no socket address; otherwise it returns the textual
        // host address.
        return player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null;
    }

    /** IP 转 YAML key（加前缀），防止 IP 当 section 名解析时的冒号/点号问题 */
    public static String ipToKey(String ip) {
        if (ip == null) return null;
        // IPv6 地址含冒号，替换冒号为下划线防解析错误
        if (ip.contains(":")) {
            // Example: "2001:db8::1" becomes "ip-2001_db8__1".
            return "ip-" + ip.replace(":", "_");
        }
        return "ip-" + ip.replace(".", "-");
    }

    /** 从 YAML key 还原为原始 IP */
    public static String keyToIp(String key) {
        // Keys without the prefix return null, so the callers skip them.
        if (key == null || !key.startsWith("ip-")) return null;
        String suffix = key.substring(3);
        // IPv6：下划线→冒号；IPv4：连字符→点号
        return suffix.contains("_") ? suffix.replace("_", ":") : suffix.replace("-", ".");
    }

    // --- Getters ---

    public FileConfiguration getPlayerIpsConfig() {
        return playerIpsConfig;
    }

    public boolean isDirty() {
        return playerIpsDirty;
    }
}
