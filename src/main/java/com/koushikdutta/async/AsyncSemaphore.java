/*
 * Makes a thread wait for a permit without idling: while it waits, it takes Runnables from its own
 * ThreadQueue and runs them. acquire and tryAcquire set this semaphore as the queue's waiter and
 * put the previous waiter back when they finish, so nested waits on one thread unwind in order.
 * release adds a permit and then passes this semaphore to ThreadQueue.release.
 */
package com.koushikdutta.async;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Waiting threads keep running their own queued tasks, so a task that calls release() from the same
 * thread cannot leave it blocked forever.
 */
public class AsyncSemaphore {
	/**
	 * Starts with zero permits, so a wait cannot succeed until release has been called.
	 */
	public Semaphore semaphore = new Semaphore(0);

	// Runs queued tasks of the current thread while waiting for a permit
	public void acquire() throws InterruptedException {
        ThreadQueue tq = ThreadQueue.getOrCreateThreadQueue(Thread.currentThread());
        AsyncSemaphore waiter = tq.waiter;
        tq.waiter = this;
        Semaphore taskSemaphore = tq.queueSemaphore;
        try {
            if (semaphore.tryAcquire())
                return;

            while (true) {
                Runnable r = tq.remove();
                if (r != null) {
                    r.run();
                    continue;
                }

                // Takes every permit the task semaphore currently has, or blocks for one if it has
                // none, so several signals collapse into one recheck. For example, 3 available
                // takes 3 at once, and 0 available blocks until 1 arrives.
                taskSemaphore.acquire(Math.max(1, taskSemaphore.availablePermits()));
                if (semaphore.tryAcquire())
                    return;
            }
        }
        finally {
            // Putting the outer waiter back lets an enclosing acquire on the same thread see its
            // own semaphore again.
            tq.waiter = waiter;
        }
	}
    
    public void release() {
        semaphore.release();
        ThreadQueue.release(this);
    }

    public boolean tryAcquire(long time, TimeUnit tu) throws InterruptedException {
        // Sub-millisecond timeouts truncate to 0 here.
        time = TimeUnit.MILLISECONDS.convert(time, tu);
        
        ThreadQueue tq = ThreadQueue.getOrCreateThreadQueue(Thread.currentThread());
        AsyncSemaphore waiter = tq.waiter;
        tq.waiter = this;
        Semaphore taskSemaphore = tq.queueSemaphore;
        try {
            if (semaphore.tryAcquire())
                return true;

            long start = System.currentTimeMillis();
            while (true) {
                Runnable r = tq.remove();
                if (r != null) {
                    r.run();
                    continue;
                }

                // Each wait is given the full time again, so the elapsed check after the recheck
                // is what ends the loop once time has passed since start.
                if (!taskSemaphore.tryAcquire(Math.max(1, taskSemaphore.availablePermits()), time, TimeUnit.MILLISECONDS))
                    return false;
                if (semaphore.tryAcquire())
                    return true;
                if (System.currentTimeMillis() - start >= time)
                    return false;
            }
        }
        finally {
            tq.waiter = waiter;
        }
    }

}
