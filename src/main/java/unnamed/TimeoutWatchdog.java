/*
 * Starts its own thread when it is built and waits 90 seconds on its own monitor. If cancel has
 * not been called by then, it runs the task once on that thread.
 */
package unnamed;

/* Runs the task once unless cancel() is called within 90 seconds. */
final class TimeoutWatchdog implements Runnable {
    private final Runnable task;
    private final Thread thread;
    private volatile boolean done;

    TimeoutWatchdog(Runnable task) {
        this.task = task;
        thread = new Thread(this);
        // The thread starts inside the constructor, so the countdown begins at construction.
        thread.start();
    }

    public synchronized void run() {
        long deadline = System.currentTimeMillis()
                + 90000L;
        // Loops because wait can return early. The remaining time is worked out again each pass.
        while (!done) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                // wait releases the monitor, so cancel can enter meanwhile. An interrupt ends the
                // watchdog without running the task.
                wait(remaining);
            } catch (InterruptedException e) {
                return;
            }
        }
        // run holds the monitor while the task runs, so a cancel that arrives during the task
        // waits until it ends.
        if (!done) {
            task.run();
        }
    }

    synchronized void cancel() {
        // Wakes the waiting thread at once so it can exit instead of waiting out the 90 seconds.
        done = true;
        notifyAll();
    }
}
