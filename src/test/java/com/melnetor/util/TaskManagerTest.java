/*
 * Checks that TaskManager runs queued Runnables one at a time, in queue order, on a single thread
 * other than the caller's. It also checks that waitDone blocks until the queue is drained, and
 * that work queued after a wait still runs.
 */
package com.melnetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The worker thread that runs queued work in order. */
public class TaskManagerTest {
    @Test
    public void runsQueuedWorkInOrderOnOneThreadAndWaitsForIt() {
        TaskManager tm = new TaskManager();
        List<String> log = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int n = i;
            tm.queueEvent(() -> {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The list is written on the worker thread and read on the test thread.
                synchronized (log) {
                    log.add(n + "@" + Thread.currentThread().getName());
                }
            });
        }
        tm.waitDone();
        // Entries look like "0@name"; dropping the single-digit index and "@" leaves the worker's
        // thread name.
        String worker = log.get(0).substring(2);
        assertNotEquals(Thread.currentThread().getName(), worker);
        assertEquals(List.of("0@" + worker, "1@" + worker, "2@" + worker), log);
        tm.queueEvent(() -> log.add("again"));
        tm.waitDone();
        assertEquals("again", log.get(3));
    }
}
