/*
 * Database settings shared by the object manager and its workers: the central database URL, a base
 * URL to which workers append an object ID, and the object query and field names.
 */
package com.zenrera.indorroute.l2;

public class DbConfig {
	public static String dbUser = "root";
	public static String dbPassword = "<DB_PASSWORD>";
	public static String ObjectsLocationBaseUrl = "jdbc:mysql://localhost:3306/";
	public static String ObjectsLocationUrl = DbConfig.ObjectsLocationBaseUrl + "IndoorRouteBase";
	public static final String ObjectsLocationSQL = "SELECT * FROM ObjectsLocation, ObjectGroups where ObjectGroups.ID = ObjectsLocation.group_id";
	public static final String ObjectIDFieldName = "ObjectID";
	public static final String AndroidPackageFieldName = "android_package";

	public static final long pushesSleepPeriod = 5000;
}
