// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: sync tasks on the main thread at each tick, async ones on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, -1, false); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period, false); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, -1, true); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period, true); }

    /**
     * The plugin argument is ignored. Tasks are not tied to their plugin, so disabling a plugin
     * does not cancel them, and scheduling from a disabled plugin does not throw as it does in
     * Paper.
     */
    private synchronized BukkitTask schedule(Runnable task, long delay, long period, boolean async) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period, async);
        tasks.add(scheduled);
        return scheduled;
    }

    /** The ticks passed since the server started (stand-in only). */
    public long getCurrentTick() { return currentTick; }

    /** Passes one tick: runs the tasks that are due (stand-in only: called by the server's main thread). */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    task.nextTick += Math.max(1, task.period);
                }
            }
            tasks.removeIf(task -> task.period < 0 && due.contains(task));
        }
        for (BukkitTask task : due) {
            if (task.async) {
                async.execute(() -> run(task));
            } else {
                run(task);
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (RuntimeException e) {
            Bukkit.getServer().print("[WARNING] A task threw an exception: " + e);
        }
    }
}
