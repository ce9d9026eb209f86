/*
 * Runs a subclass-defined task over and over, on a new thread or on the caller's, and paces each
 * pass to sleepPeriod() until stopWorker is called. All state is guarded by mLocker. stopWorker
 * sets the flag and wakes the waiting loop. The loop then calls cleanup and notifyAboutFinish,
 * which clears mWorker, so isWorkerFinished turns true.
 */
package com.zenrera.indorroute.l2;

import java.util.logging.Logger;

public abstract class AbstractBackgroundWorker {
	
	private boolean	mStopped		= false;
	private Runnable mWorker = null;
	protected Object mLocker = new Object();
	public String workName = "AbstractBackgroundWorker";
    Logger logger;
	
	public AbstractBackgroundWorker(String workName) {
		this.workName = workName;
		logger = Logger.getLogger( AbstractBackgroundWorker.class.getName() );
	}
	
	/**
	 * Does nothing once stopped, so a stopped worker can't be restarted. With async false, the
	 * whole loop runs on the calling thread inside this block.
	 */
	protected void startWorker(boolean async) {
		if(isWorkerStopped()) {
			return;
		}
		synchronized (mLocker) {
			mWorker = createWorker();
			if(mWorker == null) {
				return;
			}
			if(async) {
				new Thread(mWorker).start();
			} else {
				mWorker.run();
			}
		}
	}
	
	public void stopWorker() {
		synchronized (mLocker) {
			mStopped = true;
			mLocker.notify();
		}
	}
	
	public boolean isWorkerStopped() {
		synchronized (mLocker) {
			return mStopped;
		}
	}
	
	public boolean isWorkerFinished() {
		synchronized (mLocker) {
			return mStopped && mWorker == null;
		}
	}
	
	protected void notifyAboutFinish(){
		synchronized (mLocker) {
			mWorker  = null;
			mLocker.notifyAll();
		}
	}
	
	public void waitWorker(long timeout){
		synchronized (mLocker) {
			try {
				mLocker.wait(timeout);				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected abstract long sleepPeriod();

	protected abstract void runInCycle();

	protected abstract void cleanup();

	protected Runnable createWorker(){
		return new Worker();
	}
	
	private class Worker implements Runnable {
		public void run() {
			if(workName != null) {
            	logger.info("Worker thread " + workName + " started.");
			}
			while (!isWorkerStopped()) {
				long bt = System.currentTimeMillis();
				runInCycle();
				// The pass's own duration is subtracted so that passes start about one period
				// apart. With a period of 5000 ms and a pass of 1200 ms it waits 3800 ms; a pass
				// longer than the period skips the wait.
				long sleepTime = sleepPeriod() - (System.currentTimeMillis() - bt);
				if (sleepTime > 0) {
					waitWorker(sleepTime);
				}
			}
			cleanup();
			if(workName != null) {
            	logger.info("Worker thread " + workName + " done.");
			}
			notifyAboutFinish();
		}
	}

}
