/*
 * Stand-in for the Paper API (stubs/, see README): runs tasks on the server's one main thread or
 * on a pool thread. A tick is 50 ms. Tasks of a plugin that has been disabled by the time they
 * are due are dropped, as the server cancels them when it disables the plugin.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(daemon("Scheduler async"));

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        mainThread.schedule(() -> runIfEnabled(plugin, task), delayTicks * 50L, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncPool.execute(() -> runIfEnabled(plugin, task));
    }

    /** Runs the task on the main thread; the server uses it to enable, disable and fire events. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        return mainThread.submit(task);
    }

    private static void runIfEnabled(JavaPlugin plugin, Runnable task) {
        if (!plugin.isEnabled()) return;
        try {
            task.run();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Task threw an exception", e);
        }
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
