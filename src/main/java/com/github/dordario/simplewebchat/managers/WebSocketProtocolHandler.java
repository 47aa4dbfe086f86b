/*
 * Speaks the /chat protocol for WebServerManager. A new session gets a guest name (unless it is
 * linked to a player), a welcome, the history and the players list. A {"type":"chat","message":…}
 * frame passes the anti-spam gates for the session's IP and linked player; a refused one answers
 * only the sender with an error, an allowed one goes to every web session, the history and, with
 * a plugin, the game as "[Web] <name>: <text>". Other frames are ignored.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;

public class WebSocketProtocolHandler {

    /**
     * getActiveWebUsers fills all three names with the same value. isGuest is true for a session
     * with no player link.
     */
    public record ActiveWebUser(String displayName, String mentionName, String avatarName, boolean isGuest) {}

    private final SimpleWebChat plugin;
    private final WebServerManager server;
    private final AntiSpamManager antiSpam;
    private final ChatHistoryBuffer history;
    /**
     * Both maps are keyed by the session context and owned by this handler; handleClose and clear
     * are the only paths that drop entries.
     */
    private final GuestManager guestManager = new GuestManager();
    private final PlayerLinkManager playerLinkManager = new PlayerLinkManager();

    public WebSocketProtocolHandler(SimpleWebChat plugin, WebServerManager server,
                                    AntiSpamManager antiSpam, ChatHistoryBuffer history) {
        this.plugin = plugin;
        this.server = server;
        this.antiSpam = antiSpam;
        this.history = history;
    }

    /** One user per web session: a linked one under its player name, else its guest name. */
    public List<ActiveWebUser> getActiveWebUsers() {
        List<ActiveWebUser> users = new ArrayList<>();
        for (WsContext ctx : server.getWebSessions()) {
            String name = displayName(ctx);
            if (name != null) {
                users.add(new ActiveWebUser(name, name, name, getSessionLink(ctx) == null));
            }
        }
        return users;
    }

    /**
     * A player link wins over a guest name. A session with neither, such as one not yet through
     * sendInitialInfo, yields null and is left out of getActiveWebUsers.
     */
    private String displayName(WsContext ctx) {
        PlayerLinkManager.PlayerLink link = getSessionLink(ctx);
        if (link != null) return link.playerName();
        GuestManager.GuestProfile guest = getSessionGuest(ctx);
        return guest != null ? guest.getEffectiveName() : null;
    }

    public void sendInitialInfo(WsContext ctx) {
        // A linked session keeps its player name, so only unlinked sessions draw a guest name.
        // That name is checked against in-game names so it cannot match an online player.
        if (getSessionLink(ctx) == null) {
            guestManager.assignGuest(ctx, server.getInGamePlayerNames());
        }
        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", "welcome");
        welcome.addProperty("name", displayName(ctx));
        welcome.addProperty("guest", getSessionLink(ctx) == null);
        // The welcome, history and players frames go out in this order, and the client receives
        // them as its first three messages.
        ctx.send(welcome.toString());
        ctx.send(history.toJson());
        ctx.send(server.buildPlayersJson());
        // Broadcasting afterwards tells the sessions already open about the new user.
        server.broadcastOnlinePlayers();
    }

    public void handleMessage(WsMessageContext ctx) {
        String type;
        String message;
        try {
            // Invalid JSON, a non-object, a missing field or a non-string value each ends in a
            // runtime exception, and the frame is dropped with no reply.
            JsonObject json = JsonParser.parseString(ctx.message()).getAsJsonObject();
            type = json.get("type").getAsString();
            message = json.get("message").getAsString();
        } catch (RuntimeException e) {
            return;
        }
        // Non-chat and blank messages return before the anti-spam check, so they never count
        // toward the cooldown or the rate limit.
        if (!"chat".equals(type) || message.isBlank()) return;

        String ip = server.extractClientIp(ctx);
        PlayerLinkManager.PlayerLink link = getSessionLink(ctx);
        // Only linked sessions pass a player name; guests pass null.
        AntiSpamManager.SpamCheckResult result = antiSpam.checkMessageAllowed(ip, link != null ? link.playerName() : null);
        // An offense is persisted even when the message is refused, because a rate-limit refusal
        // is what records one. The plugin null check lets the handler run without a plugin, which
        // also skips the game broadcast below.
        if (result.hasOffenseToPersist() && plugin != null) {
            plugin.persistMuteRecord(ip, result.offensesToPersist(),
                    Instant.ofEpochMilli(result.muteUntilMsToPersist()), result.lastOffenseMsToPersist());
        }
        if (!result.isAllowed()) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "error");
            error.addProperty("code", result.errorCode());
            error.addProperty("message", result.errorMessage());
            // retryAfter is in seconds, for example 300 for a first five-minute mute.
            error.addProperty("retryAfter", result.retryAfterSeconds());
            ctx.send(error.toString());
            return;
        }

        boolean formatting = server.isAllowFormatting();
        // Leading and trailing spaces are trimmed in both cases. With formatting off, the text is
        // otherwise left unchanged, so "&" codes show as typed.
        String text = formatting ? WebServerManager.sanitizeFormatting(message.trim()) : message.trim();
        String name = displayName(ctx);
        server.broadcastChat(name, text);
        if (plugin != null) {
            // With formatting on, the ampersand codes become styling in the game; otherwise the
            // text is a plain component.
            Component body = formatting ? LegacyComponentSerializer.legacyAmpersand().deserialize(text) : Component.text(text);
            Bukkit.broadcast(Component.text("[Web] " + name + ": ").append(body));
        }
    }

    public void handleClose(WsContext ctx) {
        // Releasing the guest frees its name for a later session.
        guestManager.releaseGuest(ctx);
        playerLinkManager.removeLink(ctx);
    }

    public GuestManager.GuestProfile getSessionGuest(WsContext ctx) {
        return guestManager.getGuest(ctx);
    }

    public PlayerLinkManager.PlayerLink getSessionLink(WsContext ctx) {
        return playerLinkManager.getLink(ctx);
    }

    /**
     * Links a session to a player directly, bypassing the connect flow.
     */
    public void setSessionLinkForTesting(WsContext ctx, PlayerLinkManager.PlayerLink link) {
        playerLinkManager.setLink(ctx, link);
    }

    public void clear() {
        guestManager.clear();
        playerLinkManager.clear();
    }
}
