/*
 * Holds the web sessions that are linked to a player account; such a session chats under the
 * player's name and is subject to that player's mute.
 */
package com.github.dordario.simplewebchat.managers;

import io.javalin.websocket.WsContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerLinkManager {

    public record PlayerLink(String playerName) {}

    private final Map<WsContext, PlayerLink> links = new ConcurrentHashMap<>();

    public PlayerLink getLink(WsContext ctx) {
        return links.get(ctx);
    }

    public void setLink(WsContext ctx, PlayerLink link) {
        links.put(ctx, link);
    }

    public void removeLink(WsContext ctx) {
        links.remove(ctx);
    }

    public void clear() {
        links.clear();
    }
}
