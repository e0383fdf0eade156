// Stand-in server: the scheduler (Bukkit's BukkitScheduler). Time is counted in ticks of 50 ms;
// the clock only moves while a `wait` line runs. Sync tasks run on the main thread, async ones on
// a thread pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<Task> pending = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
    private final List<Task> all = new ArrayList<>();
    private final ExecutorService pool;
    private long currentTick = 0;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger(1);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        });
    }

    final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long nextTick, long period) {
            this.id = ids.getAndIncrement();
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                server.logThrowable("WARNING", "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException(plugin.getName() + " is disabled: cannot schedule a task");
        if (delay < 0L) delay = 0;
        if (period == 0L) period = 1L;
        else if (period < -1L) period = -1L;
        boolean asyncNow = !sync && delay == 0 && period == -1L;
        Task task;
        synchronized (this) {
            task = new Task(plugin, runnable, sync, currentTick + delay, period);
            if (!asyncNow) {
                all.add(task);
                pending.add(task);
            }
        }
        if (asyncNow) {
            pool.execute(task);
        } else if (sync && delay == 0) {
            server.wakeUp();
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1).getTaskId();
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : all) {
            if (t.id == taskId) {
                t.cancelled = true;
            }
        }
        pending.removeIf(t -> t.id == taskId);
        all.removeIf(t -> t.id == taskId);
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task t : all) {
            if (t.owner == plugin) t.cancelled = true;
        }
        pending.removeIf(t -> t.owner == plugin);
        all.removeIf(t -> t.owner == plugin);
    }

    /** Moves the clock one tick on. */
    synchronized void tick() {
        currentTick++;
    }

    /**
     * Runs (sync) or hands to the pool (async) every task due by now; a sync task that schedules
     * another one for now sees it run in the same call. Main thread only.
     */
    void runDue() {
        // A task added while this loop runs and due at the current tick runs in the same call, so
        // a zero-delay runTask from a sync task runs at once; CraftBukkit's CraftScheduler takes
        // up newly added tasks only at its next heartbeat, a tick later.
        while (true) {
            Task t;
            synchronized (this) {
                t = pending.peek();
                if (t == null || t.nextTick > currentTick) return;
                pending.poll();
                if (t.period > 0) {
                    t.nextTick = currentTick + t.period;
                    pending.add(t);
                } else {
                    all.remove(t);
                }
            }
            if (t.sync) {
                t.run();
            } else {
                pool.execute(t);
            }
        }
    }

    void shutdown() {
        synchronized (this) {
            for (Task t : all) t.cancelled = true;
            pending.clear();
            all.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
