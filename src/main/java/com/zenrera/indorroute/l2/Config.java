package com.zenrera.indorroute.l2;

public class Config {
    public static String iosAPNSKeyStoreFile = "ir_apns_sandbox.p12";
    public static String iosAPNSKeyStoreFilePassword = "<APNS_KEYSTORE_PASSWORD>";
    public static boolean isProduction = false;
    public static int iosNumberOfAPNSThreads = 5;
    
    //Common
	public static long objectStatisticSleepPeriod = 10 * 60 * 1000;
	public static long monitorWatcherSleepPeriod = 1 * 60 * 1000;
	public static long importFromMongoSleepPeriod = 1000;
	/**
	 * Stays 0 unless set before use.
	 */
	public static int mongoDbPort = 0;
	public static boolean pushesCanSendAtNight = false;
    public static boolean isDebugOn = false;
}
