/*
 * Passes state messages to the Android log at info level, tagged with the class's simple name.
 */
package com.peltavel.downloader;

import android.util.Log;

/** Reports the state of the background download service. */
public class RelDownloader {
	private static final String TAG = RelDownloader.class.getSimpleName();

	public static void sendMessage(String message) {
		Log.i(TAG, message);
	}
}
