package com.zenrera.indorroute.l2;

public class Constants {
	/**
	 * Pool size of each object manager.
	 */
	public static int pushesWorkerThreads = 10;
	/**
	 * In milliseconds: one wait of a manager for its workers.
	 */
	public static long maxTimePushesWorkersWaiting = 1000;
	public static int maxIOSMessageQueue = 100;
	/**
	 * Returned by AndroidMessageSender.getMaxMessagesInQueue.
	 */
	public static int maxAndroidMessageQueue = 100;
}
