/*
 * Plugs into AbstractObjectManager by creating an ObjectsStatisticsWorker for a given object ID
 * and semaphore, and by returning Config.objectStatisticSleepPeriod as its sleep period.
 */
package com.zenrera.indorroute.l2;

public class ObjectStatisticsManager extends AbstractObjectManager {

	public ObjectStatisticsManager() {
		super("ObjectStatisticsManager");
	}

	@Override
	protected AbstractObjectWorker createWorker(String objID, Semaphore syncer) {
		return new ObjectsStatisticsWorker(objID, syncer);
	}

	@Override
	protected long sleepPeriod() {
		return Config.objectStatisticSleepPeriod;
	}
}
