/*
 * Decides whether a sender keyed by IP may post a chat message, and keeps per-key offense and mute
 * state in an expiring cache. checkMessageAllowed runs the gates in a fixed order: offense decay,
 * player mute, IP mute, per-send cooldown, then a 60-second sliding-window rate limit. It returns
 * a result record that carries any new offense state, so the caller can persist it outside the
 * lock. Each key's state object is its own lock, and every read or write happens inside
 * synchronized on it. Mute queries also consult the plugin's persisted mute config, guarded by the
 * plugin's mutes lock, when a plugin is present.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Manages per-IP (and per-player-name passthrough) anti-spam state:
 * rate limiting, cooldowns, offense tracking with time-based decay, and mute enforcement.
 */
public class AntiSpamManager {

    /** Per-IP spam state. */
    private static final class IpSpamState {
        /**
         * Number of rate-limit offenses; it drives mute escalation and is reduced by applyDecay.
         */
        int offenses;
        /**
         * Epoch millis when the IP mute ends; a value at or before now means not muted.
         */
        long muteUntilMs;
        /**
         * Epoch millis of the last allowed send; 0 means no send yet, which disables the cooldown
         * gate.
         */
        long lastSendMs;
        /**
         * Epoch millis from which decay is measured; 0 means there is no offense history to decay.
         */
        long lastOffenseMs;
        /**
         * Timestamps of allowed sends in insertion order, pruned to the last 60 seconds on each
         * check.
         */
        final ArrayDeque<Long> recentSendTimes = new ArrayDeque<>();
        /**
         * lastSendMs is left at 0, so a freshly created or loaded state is never held by the
         * cooldown.
         */
        IpSpamState(int offenses, long muteUntilMs, long lastOffenseMs) {
            this.offenses = offenses;
            this.muteUntilMs = muteUntilMs;
            this.lastOffenseMs = lastOffenseMs;
        }

        /**
         * Decays the offense counter by one unit for each {@code decayMs} that has elapsed
         * since the most recent recorded offense. Resets {@code lastOffenseMs} to {@code 0}
         * when offenses reach zero so the timer does not keep ticking on clean state.
         * Called under {@code synchronized(this)}.
         */
        void applyDecay(long decayMs, long nowMs) {
            // With a non-positive window, no offenses or no reference time, the counter is left
            // untouched.
            if (decayMs <= 0 || offenses <= 0 || lastOffenseMs <= 0) return;
            long elapsed = nowMs - lastOffenseMs;
            if (elapsed < decayMs) return;
            // Example: decayMs of one hour, 3 offenses and 2.5 hours elapsed give 2 levels, so 1
            // offense remains and lastOffenseMs moves forward 2 hours, keeping the spare half
            // hour.
            int levelsToDecay = (int)(elapsed / decayMs);
            if (levelsToDecay <= 0) return;
            offenses = Math.max(0, offenses - levelsToDecay);
            if (offenses == 0) {
                // No active offense history — reset timer so next offense starts fresh
                lastOffenseMs = 0;
            } else {
                // Advance lastOffenseMs by the consumed portion so residual elapsed time
                // carries forward for the next decay tick
                lastOffenseMs += levelsToDecay * decayMs;
            }
        }
    }

    /** IP → spam state. Expires after 7 days of inactivity; evicted at capacity. */
    private final Cache<String, IpSpamState> spamStates;

    /**
     * Result of an anti-spam check, including any state mutations the caller must persist.
     *
     * <p>The caller is responsible for persisting offense state (via
     * {@code SimpleWebChat.persistMuteRecord}) when {@code offensesToPersist >= 0}.
     * This keeps file I/O out of the synchronized block.
     */
    public record SpamCheckResult(
            Status status,
            String errorCode,
            String errorMessage,
            long retryAfterSeconds,
            /** Updated offense count after this check ({@code -1} = no change to persist). */
            int offensesToPersist,
            /** Updated mute-until timestamp in epoch millis ({@code 0} = no change to persist). */
            long muteUntilMsToPersist,
            /** Updated last-offense timestamp in epoch millis ({@code 0} = no change to persist). */
            long lastOffenseMsToPersist
    ) {
        /**
         * Only RATE_LIMITED results are built with offense data to persist; every other factory
         * passes -1.
         */
        public enum Status { ALLOWED, PLAYER_MUTED, IP_MUTED, COOLDOWN, RATE_LIMITED }

        /** Returns {@code true} if the message is allowed through. */
        public boolean isAllowed() {
            return status == Status.ALLOWED;
        }

        /** Returns {@code true} if offense state needs to be persisted to disk. */
        public boolean hasOffenseToPersist() {
            // Only the rateLimited factory supplies a non-negative count, so this is true only for
            // RATE_LIMITED.
            return offensesToPersist >= 0;
        }

        // ── Factory helpers ────────────────────────────────────────────────────

        public static SpamCheckResult allowed() {
            // Null code and message, zero retry, and -1 offenses signal that nothing should be
            // persisted.
            return new SpamCheckResult(Status.ALLOWED, null, null, 0, -1, 0, 0);
        }

        public static SpamCheckResult playerMuted(String player, String durationStr, long retrySecs) {
            String msg = String.format("Player account '%s' is muted. Try again in %s.", player, durationStr);
            // PLAYER_MUTED, IP_MUTED and RATE_LIMITED all share the error code "MUTED", so only
            // status tells them apart.
            return new SpamCheckResult(Status.PLAYER_MUTED, "MUTED", msg, retrySecs, -1, 0, 0);
        }

        public static SpamCheckResult ipMuted(String durationStr, long retrySecs) {
            String msg = String.format("You are muted. Try again in %s.", durationStr);
            return new SpamCheckResult(Status.IP_MUTED, "MUTED", msg, retrySecs, -1, 0, 0);
        }

        public static SpamCheckResult cooldown(long retrySecs) {
            String msg = String.format("Please wait %d second(s) before sending again.", retrySecs);
            // The COOLDOWN code is the only error code distinct from "MUTED".
            return new SpamCheckResult(Status.COOLDOWN, "COOLDOWN", msg, retrySecs, -1, 0, 0);
        }

        public static SpamCheckResult rateLimited(String durationStr, long retrySecs,
                                                   int offenses, long muteUntilMs, long lastOffenseMs) {
            String msg = String.format("Rate limit exceeded. You are muted for %s.", durationStr);
            // Carries the escalated offense count, mute end and offense time so the caller can
            // write them to disk.
            return new SpamCheckResult(Status.RATE_LIMITED, "MUTED", msg, retrySecs,
                    offenses, muteUntilMs, lastOffenseMs);
        }
    }

    /** Reference to the plugin for runtime config values. May be {@code null} in tests. */
    private final SimpleWebChat plugin;
    /** Offense decay window in milliseconds. Supplied by plugin or overridden in tests. */
    private final LongSupplier offenseDecaySupplier;

    /**
     * Constructs a new AntiSpamManager.
     *
     * @param plugin               owning plugin (provides config values); {@code null} in tests
     * @param offenseDecaySupplier supplies offense-decay duration in ms; if {@code null},
     *                             defaults to reading {@code plugin.getOffenseDecayMs()}
     */
    public AntiSpamManager(SimpleWebChat plugin,
                           LongSupplier offenseDecaySupplier) {
        this.plugin = plugin;
        // The supplier is read on every call, so config changes apply without rebuilding; with no
        // plugin the window falls back to 604,800,000 ms, which is seven days.
        this.offenseDecaySupplier = offenseDecaySupplier != null
                ? offenseDecaySupplier
                : () -> plugin != null ? plugin.getOffenseDecayMs() : 7 * 24 * 3600_000L;
        // An entry idle for seven days, or evicted beyond 10,000 keys, loses its in-memory
        // offenses and mute.
        this.spamStates = CacheBuilder.newBuilder()
                .expireAfterAccess(7, TimeUnit.DAYS)
                .maximumSize(10_000)
                .build();
    }

    /** Convenience overload using the default offense-decay supplier. */
    public AntiSpamManager(SimpleWebChat plugin) {
        this(plugin, null);
    }

    /**
     * Loads persisted mute data into the spam-state map.
     *
     * @param initialMuteData map of ipKey → [offenses, muteUntilMs, lastOffenseMs]
     */
    public void loadInitialMuteData(Map<String, long[]> initialMuteData) {
        if (initialMuteData == null) return;
        for (var entry : initialMuteData.entrySet()) {
            // Each array needs at least two elements; a third element, lastOffenseMs, is optional
            // and defaults to 0. The put replaces any state already cached for that key.
            int offenses = (int) entry.getValue()[0];
            long muteUntilMs = entry.getValue()[1];
            long lastOffenseMs = entry.getValue().length > 2 ? entry.getValue()[2] : 0;
            spamStates.put(entry.getKey(), new IpSpamState(offenses, muteUntilMs, lastOffenseMs));
        }
    }

    /**
     * Checks if the given IP is allowed to send a message.
     * Performs all anti-spam checks and records the send if allowed.
     *
     * <p>The returned {@link SpamCheckResult} includes any offense-state updates the
     * caller must persist via {@link SimpleWebChat#persistMuteRecord}. This avoids
     * performing file I/O while holding the state lock.
     *
     * @param ipOrKey         the IP address or ipToKey string (used for rate limiting and muting)
     * @param effectivePlayer the validated player name if admin passthrough is active, or {@code null}
     * @return a {@link SpamCheckResult} indicating whether and why the message was rejected
     */
    public SpamCheckResult checkMessageAllowed(String ipOrKey, String effectivePlayer) {
        IpSpamState state;
        try {
            // The cache loader creates and stores the state atomically, so concurrent callers for
            // one key share one lock object. If loading throws, a fresh state is used that is not
            // stored in the cache.
            state = spamStates.get(ipOrKey, () -> new IpSpamState(0, 0, 0));
        } catch (Exception e) {
            state = new IpSpamState(0, 0, 0);
        }
        // The lock is per key, so checks for different IPs never block each other.
        synchronized (state) {
            long now = System.currentTimeMillis();
            // Decay is applied first, so a rate-limit offense escalates from the decayed count
            // rather than the stale one.
            state.applyDecay(getOffenseDecayMs(), now);

            // A player mute is checked before the IP mute and takes precedence over it; this
            // happens only when passthrough supplies a player name.
            if (plugin != null && effectivePlayer != null && plugin.isPlayerMuted(effectivePlayer)) {
                long remainingMs = plugin.getPlayerMuteRemainingMs(effectivePlayer);
                // Rounds up to whole seconds: 1,500 ms becomes 2 and 1,000 ms stays 1, so a client
                // never retries early.
                long remainingSecs = (remainingMs + 999) / 1000;
                return SpamCheckResult.playerMuted(
                        effectivePlayer,
                        WebServerManager.formatDuration(remainingMs),
                        remainingSecs);
            }

            // The mute lapses at exactly muteUntilMs, because the comparison is strict.
            if (state.muteUntilMs > 0 && state.muteUntilMs > now) {
                long remainingMs = state.muteUntilMs - now;
                long remainingSecs = (remainingMs + 999) / 1000;
                return SpamCheckResult.ipMuted(
                        WebServerManager.formatDuration(remainingMs),
                        remainingSecs);
            }

            // Example: with a 3 s cooldown and the last send 1,200 ms ago, retryMs is 1,800 and
            // the client is told 2 seconds. Rejected sends never update lastSendMs.
            long cooldownSecs = plugin != null ? plugin.getCooldownSeconds() : 3;
            long cooldownMs = cooldownSecs * 1000L;
            if (state.lastSendMs > 0 && (now - state.lastSendMs) < cooldownMs) {
                long retryMs = cooldownMs - (now - state.lastSendMs);
                long retrySecs = (retryMs + 999) / 1000;
                return SpamCheckResult.cooldown(retrySecs);
            }

            // Sliding window: discard timestamps older than 60 seconds
            long windowStart = now - 60_000L;
            // The comparison is strict, so a timestamp exactly 60,000 ms old still counts toward
            // the window.
            state.recentSendTimes.removeIf(t -> t < windowStart);
            int maxPerMinute = plugin != null ? plugin.getMaxMessagesPerMinute() : 20;
            // With the default of 20, twenty allowed sends in the window cause the twenty-first
            // attempt to become an offense. That attempt is not added to the window.
            if (state.recentSendTimes.size() >= maxPerMinute) {
                state.offenses++;
                state.lastOffenseMs = now;
                // The mute length comes from the escalated offense count; the 5-minute default
                // with no plugin gives 300,000 ms and a retry of 300 seconds.
                long muteMinutes = plugin != null ? plugin.getMuteDurationMinutes(state.offenses) : 5;
                long muteDurationMs = muteMinutes * 60_000L;
                state.muteUntilMs = now + muteDurationMs;
                // No rounding is needed because the duration is a whole number of minutes.
                long retrySecs = muteDurationMs / 1000;
                return SpamCheckResult.rateLimited(
                        WebServerManager.formatDuration(muteDurationMs),
                        retrySecs,
                        state.offenses,
                        state.muteUntilMs,
                        state.lastOffenseMs);
            }

            // Record this send for the cooldown and rate-limit checks, still under the state lock
            state.lastSendMs = now;
            // Only allowed sends are appended, so rejected attempts never lengthen the window.
            state.recentSendTimes.addLast(now);
            return SpamCheckResult.allowed();
        }
    }

    /**
     * Records an offense for the given IP.
     *
     * @param ipOrKey the IP address or key to record the offense for
     */
    public void recordOffense(String ipOrKey) {
        // Applies the decay owed so far, then raises the count and restarts the decay timer without
        // muting or persisting; the next rate-limit mute escalates from the higher count.
        if (ipOrKey == null) return;
        final long now = System.currentTimeMillis();
        IpSpamState state;
        try {
            state = spamStates.get(ipOrKey, () -> new IpSpamState(0, 0, 0));
        } catch (Exception e) {
            state = new IpSpamState(0, 0, 0);
        }
        synchronized (state) {
            state.applyDecay(getOffenseDecayMs(), now);
            state.offenses++;
            state.lastOffenseMs = now;
        }
    }

    /**
     * Mutes an IP with a specific duration and offense count.
     *
     * @param ipOrKey       the IP to mute
     * @param muteDurationMs mute duration in milliseconds
     * @param initialOffenses offense count to assign to this IP
     */
    public void muteIp(String ipOrKey, long muteDurationMs, int initialOffenses) {
        if (ipOrKey == null) return;
        final long nowMs = System.currentTimeMillis();
        // Computed once so that the loader and the locked update store the same end time.
        final long muteUntilMs = nowMs + muteDurationMs;
        IpSpamState state;
        try {
            state = spamStates.get(ipOrKey, () -> new IpSpamState(initialOffenses, muteUntilMs, nowMs));
        } catch (Exception e) {
            state = new IpSpamState(initialOffenses, muteUntilMs, nowMs);
        }
        synchronized (state) {
            state.muteUntilMs = muteUntilMs;
            // The offense count is never lowered, and lastOffenseMs is reset to now, which
            // restarts decay from this mute.
            state.offenses = Math.max(state.offenses, initialOffenses);
            state.lastOffenseMs = nowMs;
        }
        if (plugin != null) {
            // Written after the state lock is released, using the offense count set inside the
            // lock.
            plugin.persistMuteRecord(
                    ipOrKey, state.offenses,
                    Instant.ofEpochMilli(muteUntilMs),
                    nowMs);
        }
    }

    /**
     * Lifts any active mute on the given IP and clears the persisted mute,
     * keeping the offense history.
     *
     * @param ipOrKey the IP to unmute
     * @return {@code true} if the IP was actively muted before this call
     */
    public boolean unmuteIp(String ipOrKey) {
        if (ipOrKey == null) return false;
        long now = System.currentTimeMillis();
        boolean wasMuted = false;
        int preservedOffenses = 0;
        long preservedLastOffenseMs = 0;
        // getIfPresent does not create a state, so unmuting an unknown key leaves the cache
        // unchanged.
        var state = spamStates.getIfPresent(ipOrKey);
        if (state != null) {
            synchronized (state) {
                if (state.muteUntilMs > now) {
                    wasMuted = true;
                }
                // Cleared even when the mute has already expired; offenses and lastOffenseMs stay
                // as they are.
                state.muteUntilMs = 0;
                preservedOffenses = state.offenses;
                preservedLastOffenseMs = state.lastOffenseMs;
            }
        }
        if (plugin != null) {
            // Persisted records are keyed by ipToKey, while the cache uses ipOrKey exactly as
            // given.
            String key = plugin.ipToKey(ipOrKey);
            synchronized (plugin.getMutesLock()) {
                // The persisted record is merged in. A future mute there also counts as was-muted,
                // and offenses and lastOffenseMs take the larger of the two values, so unmuting
                // never lowers stored history.
                if (plugin.getMuteConfig().contains("mutes." + key)) {
                    long persistedMuteUntil = plugin.getMuteConfig().getLong(
                            "mutes." + key + ".muteUntilMs", 0);
                    if (persistedMuteUntil > now) {
                        wasMuted = true;
                    }
                    preservedOffenses = Math.max(preservedOffenses,
                            plugin.getMuteConfig().getInt("mutes." + key + ".offenses", 0));
                    preservedLastOffenseMs = Math.max(preservedLastOffenseMs,
                            plugin.getMuteConfig().getLong("mutes." + key + ".lastOffenseMs", 0));
                }
            }
            // Instant.EPOCH is passed as the mute end, a time always earlier than the now used by
            // the mute queries.
            plugin.persistMuteRecord(ipOrKey, preservedOffenses, Instant.EPOCH, preservedLastOffenseMs);
        }
        // True if either the in-memory state or the persisted record held a mute that had not yet
        // expired.
        return wasMuted;
    }

    /**
     * Returns {@code true} if the given IP or key has an active mute.
     * Checks in-memory state and persisted config as a fallback.
     *
     * @param ipOrKey the IP or key to check
     * @return {@code true} if muted
     */
    public boolean isIpMuted(String ipOrKey) {
        if (ipOrKey == null) return false;
        long now = System.currentTimeMillis();
        var state = spamStates.getIfPresent(ipOrKey);
        if (state != null) {
            synchronized (state) {
                // Only an active in-memory mute returns early; an expired or missing one falls
                // through to the persisted config.
                if (state.muteUntilMs > now) return true;
            }
        }
        if (plugin != null) {
            String key = plugin.ipToKey(ipOrKey);
            synchronized (plugin.getMutesLock()) {
                // With no persisted entry, the default of 0 makes this false.
                return plugin.getMuteConfig().getLong("mutes." + key + ".muteUntilMs", 0) > now;
            }
        }
        return false;
    }

    /**
     * Returns remaining mute time in milliseconds for the given IP/key.
     * Returns {@code 0} if not muted.
     *
     * @param ipOrKey the IP or key to check
     * @return milliseconds remaining on the mute, or {@code 0}
     */
    public long getIpMuteRemainingMs(String ipOrKey) {
        if (ipOrKey == null) return 0;
        long now = System.currentTimeMillis();
        var state = spamStates.getIfPresent(ipOrKey);
        if (state != null) {
            synchronized (state) {
                // An active in-memory mute wins over the persisted value, even if the two
                // disagree.
                if (state.muteUntilMs > now) return state.muteUntilMs - now;
            }
        }
        if (plugin != null) {
            String key = plugin.ipToKey(ipOrKey);
            synchronized (plugin.getMutesLock()) {
                long muteUntil = plugin.getMuteConfig().getLong("mutes." + key + ".muteUntilMs", 0);
                // Example: a persisted end 90,000 ms after now returns 90,000; a past end falls
                // through to 0.
                if (muteUntil > now) return muteUntil - now;
            }
        }
        return 0;
    }

    /**
     * Returns all currently muted IPs with their offense counts and optional player names.
     *
     * @return a map of muted IP strings to their mute info
     */
    public Map<String, WebServerManager.MutedIpInfo> getActiveMutedIps() {
        var result = new HashMap<String, WebServerManager.MutedIpInfo>();
        long now = System.currentTimeMillis();
        // Only active in-memory mutes are added, each paired with the player name the plugin links
        // to that IP.
        for (var entry : spamStates.asMap().entrySet()) {
            String ip = entry.getKey();
            var state = entry.getValue();
            synchronized (state) {
                if (state.muteUntilMs > now) {
                    String player = plugin != null ? plugin.getPlayerNameByIp(ip) : null;
                    result.put(ip, new WebServerManager.MutedIpInfo(ip, state.muteUntilMs, state.offenses, player));
                }
            }
        }
        if (plugin != null) {
            Map<String, long[]> initialData = plugin.getInitialMuteData();
            // Uses index 1 as the mute end and index 0 as offenses. Entries are added only when
            // their mute is still active and the key is not already in the result, so in-memory
            // data wins for a shared key.
            for (var entry : initialData.entrySet()) {
                String ip = entry.getKey();
                long muteUntilMs = entry.getValue()[1];
                if (muteUntilMs > now && !result.containsKey(ip)) {
                    int offenses = (int) entry.getValue()[0];
                    String player = plugin.getPlayerNameByIp(ip);
                    result.put(ip, new WebServerManager.MutedIpInfo(ip, muteUntilMs, offenses, player));
                }
            }
        }
        return result;
    }

    /**
     * Returns the current offense count for the given IP (for diagnostics/testing).
     * Applies decay before reading.
     *
     * @param ipOrKey the IP or key to get offense count for
     * @return the offense count, or {@code 0} if unknown
     */
    public int getOffensesForIp(String ipOrKey) {
        var state = spamStates.getIfPresent(ipOrKey);
        if (state == null) return 0;
        synchronized (state) {
            // Decay is applied to the stored state, so this read also commits the reduced count.
            state.applyDecay(getOffenseDecayMs(), System.currentTimeMillis());
            return state.offenses;
        }
    }

    /**
     * Test-only: seeds offense count directly to exercise escalation thresholds.
     *
     * @param ipOrKey     the IP to seed
     * @param offenses    offense count to set
     * @param lastOffenseMs last offense timestamp (controls decay calculations)
     */
    public void setOffensesForTesting(String ipOrKey, int offenses, long lastOffenseMs) {
        // Replaces the whole state, so any mute, cooldown and send window for that key are
        // discarded.
        spamStates.put(ipOrKey, new IpSpamState(offenses, 0, lastOffenseMs));
    }

    /**
     * Test-only: seeds the rate-limit sliding window for a specific IP directly.
     * Bypasses the cooldown check so callers can flood the window in a tight loop.
     * Resets lastSendMs to 0 so the cooldown gate does not block the next real checkMessageAllowed().
     *
     * @param ipOrKey   the IP to seed
     * @param timestamp the epoch-ms timestamp to add to the sliding window
     */
    public void addRecentSendForTesting(String ipOrKey, long timestamp) {
        IpSpamState state;
        try {
            state = spamStates.get(ipOrKey, () -> new IpSpamState(0, 0, 0));
        } catch (Exception e) {
            state = new IpSpamState(0, 0, 0);
        }
        synchronized (state) {
            // Timestamps older than 60 seconds are pruned on the next check and so do not count.
            state.recentSendTimes.addLast(timestamp);
            state.lastSendMs = 0; // clear cooldown so next checkMessageAllowed skips cooldown gate
        }
    }

    /**
     * Returns the offense-decay window in milliseconds.
     */
    public long getOffenseDecayMs() {
        return offenseDecaySupplier.getAsLong();
    }

    /**
     * Clears all in-memory state.
     */
    public void clear() {
        // Only in-memory state is dropped; the mute queries still fall back to the persisted mute
        // config.
        spamStates.invalidateAll();
    }
}
