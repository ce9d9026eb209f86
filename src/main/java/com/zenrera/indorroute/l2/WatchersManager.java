/*
 * Supplies Config.monitorWatcherSleepPeriod as the manager's sleep period and creates a
 * WatcherWorker for each object name with the given semaphore.
 */
package com.zenrera.indorroute.l2;

public class WatchersManager extends AbstractObjectManager {

    public WatchersManager() {
        super("WatchersManager");
    }

    public WatchersManager(String workName) {
        super(workName);
    }

    @Override
    protected long sleepPeriod() {
        return Config.monitorWatcherSleepPeriod;
    }

    @Override
    protected AbstractObjectWorker createWorker(String name, Semaphore semaphore) {
        return new WatcherWorker(name, semaphore);
    }
}
