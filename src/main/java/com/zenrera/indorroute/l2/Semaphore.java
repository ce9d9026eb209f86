/*
 * Counting semaphore built on the object monitor: release adds one permit and wakes one waiter,
 * and acquire blocks until permits are available.
 */
package com.zenrera.indorroute.l2;

import java.util.logging.Logger;

public class Semaphore {
    private int counter;
    private String workerName = "Semaphore";

    Logger logger;

    public Semaphore() {
        this(0, "Semaphore semaphore");
    }

    public Semaphore(int initialCount, String workerName) {

        if (initialCount < 0)
            throw new IllegalArgumentException(initialCount + " < 0");

        counter = initialCount;

        this.workerName = workerName;

        logger = Logger.getLogger(Semaphore.class.getName());


    }

    public synchronized void release() {

        counter++;

        notify();
    }

    public synchronized void acquire()
            throws InterruptedException {

        while (counter == 0)
            wait();

        counter--;
    }

    /**
     * Takes several permits at once; the timeout only bounds each single wait, and the loop keeps
     * waiting until enough permits exist.
     */
    public synchronized void acquire(int nResources, long timeout)
            throws InterruptedException {

        while (counter < nResources)
            wait(timeout);

        counter -= nResources;

        if (counter < 0)
            counter = 0;
    }
}
