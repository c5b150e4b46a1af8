/*
 * Reads a single zip through java.util.zip. Its entries carry only a name, whereas the library's
 * ZipEntryRO also holds offsets, lengths and the CRC.
 */
package com.android.vending.expansion.zipfile;

/*
 * Stand-in for ZipResourceFile of Google's APK expansion zip library (outside code, not shipped
 * here). It reads the zip file with java.util.zip; only the members this program calls.
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	/** One entry of the zip file. */
	public static final class ZipEntryRO {
		public final String mFileName;

		ZipEntryRO(String fileName) {
			mFileName = fileName;
		}
	}

	private final ZipFile mZipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		mZipFile = new ZipFile(new File(zipFileName));
	}

	/** All entries, in the order they are stored. */
	public ZipEntryRO[] getAllEntries() {
		ArrayList<ZipEntryRO> list = new ArrayList<ZipEntryRO>();
		Enumeration<? extends ZipEntry> entries = mZipFile.entries();
		while (entries.hasMoreElements()) {
			list.add(new ZipEntryRO(entries.nextElement().getName()));
		}
		return list.toArray(new ZipEntryRO[list.size()]);
	}

	/** The data of the named entry, or null when there is none. */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = mZipFile.getEntry(assetPath);
		if (entry == null) {
			return null;
		}
		return mZipFile.getInputStream(entry);
	}
}
