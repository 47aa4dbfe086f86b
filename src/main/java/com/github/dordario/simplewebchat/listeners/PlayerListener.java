/*
 * Relays player join, quit and death events to the web front end as typed server events. Each
 * handler turns the event's message component into plain text, or builds a fallback sentence from
 * the player name when the component is null. It trims the text and sends it under the tag "join",
 * "quit" or "death", skipping text that is blank. Nothing reaches the web server manager while it
 * is null, and each event type has its own plugin toggle.
 */
package com.github.dordario.simplewebchat.listeners;

import com.github.dordario.simplewebchat.SimpleWebChat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final SimpleWebChat plugin;

    public PlayerListener(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs before the null check, so the player is passed to trackPlayer even when no web
        // server manager exists.
        plugin.trackPlayer(player);
        if (plugin.getWebServerManager() != null) {
            // The online-player list is pushed on every join, whether or not join messages are
            // broadcast.
            plugin.getWebServerManager().broadcastOnlinePlayers();
            if (plugin.isBroadcastJoin()) {
                Component joinComp = event.joinMessage();
                String message = joinComp != null
                        ? PlainTextComponentSerializer.plainText().serialize(joinComp)
                        : player.getName() + " joined the game";
                // A component that serializes to only whitespace suppresses the event, so a join
                // message with no visible text sends nothing.
                if (!message.isBlank()) {
                    plugin.getWebServerManager().broadcastServerEvent("join", message.trim());
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (plugin.getWebServerManager() != null) {
            // Quit refreshes the online list just like join, independently of the broadcastQuit
            // toggle.
            plugin.getWebServerManager().broadcastOnlinePlayers();
            if (plugin.isBroadcastQuit()) {
                Component quitComp = event.quitMessage();
                String message = quitComp != null
                        ? PlainTextComponentSerializer.plainText().serialize(quitComp)
                        : player.getName() + " left the game";
                if (!message.isBlank()) {
                    plugin.getWebServerManager().broadcastServerEvent("quit", message.trim());
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        // Death has no online-list refresh, so both conditions are folded into one test.
        if (plugin.getWebServerManager() != null && plugin.isBroadcastDeath()) {
            Component deathComp = event.deathMessage();
            String message = deathComp != null
                    ? PlainTextComponentSerializer.plainText().serialize(deathComp)
                    : player.getName() + " died";
            if (!message.isBlank()) {
                plugin.getWebServerManager().broadcastServerEvent("death", message.trim());
            }
        }
    }
}
