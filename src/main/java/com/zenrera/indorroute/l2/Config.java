/*
 * Holds process-wide settings as mutable statics: the APNs keystore and mode, sleep periods in
 * milliseconds, and the endpoints and accounts of outside services.
 */
package com.zenrera.indorroute.l2;

public class Config {
    public static String iosAPNSKeyStoreFile = "ir_apns_sandbox.p12";
    public static String iosAPNSKeyStoreFilePassword = "<APNS_KEYSTORE_PASSWORD>";
    /**
     * Passed to Push.payloads as the production flag, so false sends through Apple's sandbox
     * gateway.
     */
    public static boolean isProduction = false;
    public static int iosNumberOfAPNSThreads = 5;
    
    //Common
	public static long objectStatisticSleepPeriod = 10 * 60 * 1000;
	/**
	 * The periods multiply out to milliseconds: 10 * 60 * 1000 is 600000 ms, ten minutes, and 1 *
	 * 60 * 1000 is one minute.
	 */
	public static long monitorWatcherSleepPeriod = 1 * 60 * 1000;
	public static long importFromMongoSleepPeriod = 1000;
	public static int mongoDbPort = 0;
	public static boolean pushesCanSendAtNight = false;
    public static boolean isDebugOn = false;

	//Settings of outside services; each default can be replaced with a -D system property of the field's name
	public static String gcmUrl = System.getProperty("gcmUrl", "https://gcm-http.googleapis.com/gcm/send");
	public static String gcmKey = System.getProperty("gcmKey", "<GCM_API_KEY>");
	public static String smtpHost = System.getProperty("smtpHost", "smtp.gmail.com");
	/**
	 * Integer.getInteger falls back to 587 when the property is unset or not a number.
	 */
	public static int smtpPort = Integer.getInteger("smtpPort", 587);
	public static String smtpAccount = System.getProperty("smtpAccount", "<SMTP_ACCOUNT>");
	public static String smtpPassword = System.getProperty("smtpPassword", "<SMTP_PASSWORD>");
}
