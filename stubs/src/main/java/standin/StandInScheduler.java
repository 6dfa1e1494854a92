// Stand-in for the Minecraft server's scheduler: a main thread ticking 20 times a second, and an async pool.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final Logger logger;
    private final Runnable endOfTick;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> immediate = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread mainThread;
    private volatile boolean running;
    private long currentTick;

    public StandInScheduler(Logger logger, Runnable endOfTick) {
        this.logger = logger;
        this.endOfTick = endOfTick;
    }

    public void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    // Runs the job on the main thread as soon as it is free and waits for it.
    public void runAndWait(Runnable job) {
        if (isMainThread() || mainThread == null || !mainThread.isAlive()) {
            job.run();
            return;
        }
        final Object done = new Object();
        final boolean[] finished = {false};
        immediate.add(() -> {
            try {
                job.run();
            } finally {
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!finished[0]) {
                if (!mainThread.isAlive())
                    return;
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // Ends the main loop (after the current job) and the async pool.
    public void shutdown() {
        running = false;
        immediate.add(() -> { });
        if (!isMainThread() && mainThread != null) {
            try {
                mainThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    public void join() throws InterruptedException {
        if (mainThread != null)
            mainThread.join();
    }

    private void loop() {
        long nextTick = System.currentTimeMillis() + TICK_MILLIS;
        while (running) {
            long wait = nextTick - System.currentTimeMillis();
            if (wait > 0) {
                Runnable job;
                try {
                    job = immediate.poll(wait, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (job != null)
                    runSafely(job, "Console job");
                continue;
            }
            nextTick += TICK_MILLIS;
            if (nextTick < System.currentTimeMillis() - 20 * TICK_MILLIS)
                nextTick = System.currentTimeMillis() + TICK_MILLIS; // far behind: skip ticks
            tick();
        }
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.sync && task.nextRun <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextRun = currentTick + task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (!task.cancelled)
                runSafely(task.runnable, "Task #" + task.id + " for " + task.owner.getDescription().getFullName());
        }
        runSafely(endOfTick, "End of tick");
    }

    private void runSafely(Runnable runnable, String what) {
        try {
            runnable.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, what + " generated an exception", t);
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        check(plugin, runnable);
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, true, period <= 0 ? -1 : period);
        synchronized (tasks) {
            task.nextRun = currentTick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    private void check(Plugin plugin, Runnable runnable) {
        if (plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null)
            throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Every period of zero or less becomes 1 here, so a timer given period -1 repeats each
        // tick; Bukkit maps only 0 to 1 and treats negative periods as run-once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        check(plugin, runnable);
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, false, -1);
        synchronized (tasks) {
            tasks.add(task);
        }
        // The job goes to the pool at once, whereas Bukkit's CraftScheduler queues an async task
        // and hands it to its pool on the next tick.
        async.execute(() -> {
            try {
                if (!task.cancelled)
                    runSafely(runnable, "Plugin " + plugin.getDescription().getFullName() + " async task #" + task.id);
            } finally {
                task.cancelled = true;
                synchronized (tasks) {
                    tasks.remove(task);
                }
            }
        });
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.id == taskId)
                    task.cancelled = true;
            }
        }
    }

    /**
     * A null plugin simply matches no task here, while Bukkit rejects it with
     * IllegalArgumentException.
     */
    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.owner.equals(plugin))
                    task.cancelled = true;
            }
        }
    }

    private static final class Task implements BukkitTask {

        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
