/*
 * Stand-in for the Minecraft server (stubs/, see README); it does the host's part and no more. It
 * reads plugin.yml from the classpath, creates its main class with <root>/plugins/<name> as the
 * data folder and enables it, keeps the online players, and turns console lines into player
 * events: "join <name> <ip>", "quit <name>", "death <name>" and "stop" (as does the end of input).
 * Enabling, disabling and events run on the scheduler's main thread, as on a real server.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private record OnlinePlayer(String name, InetSocketAddress address) implements Player {
        public String getName() {
            return name;
        }

        public InetSocketAddress getAddress() {
            return address;
        }
    }

    private final JavaPlugin plugin;

    public StandInServer(File root) throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(root, "plugins/" + description.get("name")));
        onMainThread(() -> Bukkit.getPluginManager().enablePlugin(plugin));
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Runs one console line; returns false once the server has stopped. */
    public boolean command(String line) throws Exception {
        String[] args = line.trim().split("\\s+");
        switch (args[0]) {
            case "join" -> {
                // The address has port 0, where a Paper server gives the client's own remote port.
                Player player = new OnlinePlayer(args[1], new InetSocketAddress(InetAddress.getByName(args[2]), 0));
                onMainThread(() -> {
                    Bukkit.onlinePlayers.add(player);
                    // The join message only travels inside the event and is never broadcast,
                    // unlike Paper, which sends any join message still set after the event to
                    // online players; quit and death messages are likewise never shown here.
                    Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player, Component.text(args[1] + " joined the game")));
                });
            }
            case "quit" -> onMainThread(() -> {
                Player player = onlinePlayer(args[1]);
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
                Bukkit.onlinePlayers.remove(player);
            });
            case "death" -> onMainThread(() -> {
                Player player = onlinePlayer(args[1]);
                Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(player, Component.text(player.getName() + " died")));
            });
            case "stop" -> {
                stop();
                return false;
            }
            default -> System.out.println("Commands: join <name> <ip>, quit <name>, death <name>, stop");
        }
        return true;
    }

    public void stop() throws Exception {
        onMainThread(() -> {
            Bukkit.getPluginManager().disablePlugin(plugin);
            Bukkit.onlinePlayers.clear();
        });
    }

    private static Player onlinePlayer(String name) {
        return Bukkit.onlinePlayers.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private void onMainThread(Runnable task) throws Exception {
        try {
            Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                task.run();
                return null;
            }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        boolean running = true;
        for (String line; running && (line = console.readLine()) != null; ) {
            try {
                running = line.isBlank() || server.command(line);
            } catch (Exception e) {
                System.out.println("Could not run \"" + line + "\": " + e);
            }
        }
        if (running) server.stop();
        System.exit(0);
    }
}
