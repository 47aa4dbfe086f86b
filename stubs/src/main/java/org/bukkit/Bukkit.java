/*
 * Stand-in for the Paper API (stubs/, see README): the server's static entry points. It holds the
 * online players that StandInServer keeps, one scheduler and one plugin manager, and prints
 * broadcasts as plain text on standard output, the stand-in's game console.
 */
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final PluginManager pluginManager = new PluginManager();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers);
    }

    public static void broadcast(Component message) {
        System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
