/*
 * Holds the path fragment the downloader shares for its data folder.
 */
package com.peltavel.downloader;

public class Constants {
	/** Folder of downloaded data under the external storage root; the package name follows it. */
	public static final String EXP_PATH = "/Android/obb/";
}
