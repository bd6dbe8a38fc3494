// Part of the stand-in for the Paper server: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit declares BukkitTask as an interface; this stub is a class.
 */
public class BukkitTask {
    final Plugin plugin;
    final Runnable runnable;
    final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(Plugin plugin, Runnable runnable, long nextTick, long period) {
        this.plugin = plugin;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
