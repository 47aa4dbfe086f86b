/*
 * Gives each web session without a player link a guest name: "Guest" and four random digits, with
 * "_2", "_3", ... appended while an active guest or an online in-game player already has that name
 * (ignoring case). A closed session's name is free again.
 */
package com.github.dordario.simplewebchat.managers;

import io.javalin.websocket.WsContext;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class GuestManager {

    public static final class GuestProfile {
        private final String baseName;
        private final String effectiveName;

        GuestProfile(String baseName, String effectiveName) {
            this.baseName = baseName;
            this.effectiveName = effectiveName;
        }

        public String getBaseName() {
            return baseName;
        }

        public String getEffectiveName() {
            return effectiveName;
        }
    }

    private final Map<WsContext, GuestProfile> guests = new ConcurrentHashMap<>();

    public synchronized GuestProfile assignGuest(WsContext ctx, Collection<String> inGameNames) {
        String baseName = String.format("Guest%04d", ThreadLocalRandom.current().nextInt(10_000));
        String name = baseName;
        for (int suffix = 2; isTaken(name, inGameNames); suffix++) {
            name = baseName + "_" + suffix;
        }
        GuestProfile profile = new GuestProfile(baseName, name);
        guests.put(ctx, profile);
        return profile;
    }

    private boolean isTaken(String name, Collection<String> inGameNames) {
        return inGameNames.stream().anyMatch(name::equalsIgnoreCase)
                || guests.values().stream().anyMatch(guest -> guest.getEffectiveName().equalsIgnoreCase(name));
    }

    public GuestProfile getGuest(WsContext ctx) {
        return guests.get(ctx);
    }

    public synchronized void releaseGuest(WsContext ctx) {
        guests.remove(ctx);
    }

    public void clear() {
        guests.clear();
    }
}
