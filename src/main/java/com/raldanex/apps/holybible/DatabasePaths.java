/*
 * Builds the path of the app's external files directory with a trailing slash, or returns an empty
 * string when storage is not mounted, the context or directory is null, or any exception is
 * thrown.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.os.Environment;

public class DatabasePaths {
	static String getExternalPath(Context context) {
		String path = "";
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				if (context != null && context.getExternalFilesDir(null) != null) {
					path = context.getExternalFilesDir(null).getPath() + "/";
				}
			}
		} catch (Exception ex) {}
		return path;
	}
}
