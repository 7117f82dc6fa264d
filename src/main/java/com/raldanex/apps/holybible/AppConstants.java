/*
 * Holds mutable static settings shared across the app: the package name, storage paths, remote
 * download and config locations, three prices and three action strings. None are final, so any
 * code may reassign them at runtime.
 */
package com.raldanex.apps.holybible;

public class AppConstants {
	public static String packageName = "com.raldanex.apps.holybible";
	public static String userDataPath = "";
	/**
	 * Built once when the class loads, so reassigning packageName later does not change this path.
	 */
	public static String databasePath = "/data/data/" + packageName + "/databases/";
	
	public static String backupPath = "";
	public static String shareImagePath = "";
	
	public static String baseUrl = "http://www.download.example/restricted/";
	public static String imageBaseUrl = "http://download.example/restricted/images/shnorr/";
	public static String configUrl = "https://files.example/restricted/cross/holy_cross.txt";
	
	public static float fullPrice = 4.95f;
	public static float mediumPrice = 2.99f;
	public static float lowPrice = 0.99f;
	
	public static String shareAction = "com.raldanex.apps.holybible.BTN_SHARE";
	public static String copyAction = "com.raldanex.apps.holybible.BTN_COPY";
	public static String refreshAction = "com.raldanex.apps.holybible.BTN_REFRESH";
	
}
