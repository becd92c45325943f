package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler: runTask, and timers each period, queue work for the main
 * thread; async tasks run in order on one other thread. A tick is 50 ms.
 */
public class BukkitScheduler {

    private final BlockingQueue<Runnable> mainTasks = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger pending = new AtomicInteger();

    public void runTask(JavaPlugin plugin, Runnable task) {
        mainTasks.add(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pending.incrementAndGet();
        async.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        timers.scheduleAtFixedRate(() -> mainTasks.add(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    /** Run on the main thread: returns when the queued tasks, and those they queue, are done. */
    public void runPending() throws InterruptedException {
        while (pending.get() > 0 || !mainTasks.isEmpty()) {
            Runnable task = mainTasks.poll(1, TimeUnit.MILLISECONDS);
            if (task != null) task.run();
        }
    }

    public void shutdown() {
        async.shutdownNow();
        timers.shutdownNow();
    }
}
