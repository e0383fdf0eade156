// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: only the members GlobalMarketplace
// calls. Sync tasks run on the main thread, async ones on a pool; delays and periods are in ticks
// (50 ms).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Returns the task id, or -1 if the task could not be scheduled. */
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

    void cancelTask(int taskId);
}
