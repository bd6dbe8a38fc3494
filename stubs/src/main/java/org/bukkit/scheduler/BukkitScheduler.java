// Part of the stand-in for the Paper server: tasks run on the server tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Logger logger;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, -1);
    }

    // A period of -1 runs the task once.
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period < 0 ? -1 : Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> { if (task.plugin == plugin) task.cancel(); });
        tasks.removeIf(BukkitTask::isCancelled);
    }

    // Host: runs every task that is due at this tick, in the order they were scheduled.
    public void tick(long tick) {
        currentTick = tick;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > tick) continue;
            if (task.period < 0) task.cancel(); else task.nextTick = tick + task.period;
            try {
                task.runnable.run();
            } catch (RuntimeException failure) {
                logger.log(Level.WARNING, "Task for " + task.plugin.getName() + " generated an exception", failure);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    // Host: tasks that are still scheduled.
    public List<BukkitTask> pendingTasks() {
        return List.copyOf(tasks);
    }
}
