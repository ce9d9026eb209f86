/*
 * Runs an ImportFromMongoWorker per object each Config.importFromMongoSleepPeriod; objects are
 * loaded only while the cache is empty, and after that the set stays fixed.
 */
package com.zenrera.indorroute.l2;

public class ImportFromMongoManager extends AbstractObjectManager {

	public ImportFromMongoManager() {
		super("ImportFromMongoManager");
	}

	@Override
	protected AbstractObjectWorker createWorker(String objID, Semaphore syncer) {
		return new ImportFromMongoWorker(objID, syncer);
	}

	@Override
	protected long sleepPeriod() {
		return Config.importFromMongoSleepPeriod;
	}

	@Override
	protected void updateObjects() {
		if(dbConnectionsCache.isEmpty()){
			super.updateObjects();
		}
	}

}
