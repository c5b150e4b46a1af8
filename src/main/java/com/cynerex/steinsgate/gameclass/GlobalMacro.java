/*
 * Static helpers and tables used across the game classes. Loose converters turn script and plist
 * values into ints, floats, booleans, strings or Hashtables and never throw on bad input. Other
 * helpers copy arrays C-style, find and read scripts from the download folder before the app
 * assets, and log memory use and script lines. Fixed tables cover the chapter packages, voice
 * packs, resource folders and script lookups, next to the sound slot records. Besides the shared
 * text-drawing lock, the class keeps no state.
 */
package com.cynerex.steinsgate.gameclass;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.kd.config.kdMacros;

/**
 * Shared helpers of the game: loose conversions of script and plist values, C-style array copies,
 * script text loading, the sound slot records and the fixed game tables.
 */
public class GlobalMacro {

	/**
	 * Held by GameView while it draws text into shared bitmaps.
	 */
	public static final ReentrantLock m_drawTextLock = new ReentrantLock();

	/**
	 * Page opened by the first site button of the info screen (event 3586).
	 */
	public static final String PB_WEB = "http://www.publisher.example/";

	/**
	 * Chapter packages 0 to 10, downloaded as "<name>.pkg" into kdMacros.USER_PATH.
	 */
	public static final String[] gChapterPkgFilename = {
		"chapter00", "chapter01", "chapter02", "chapter03", "chapter04", "chapter05",
		"chapter06", "chapter07", "chapter08", "chapter09", "chapter10" };

	/**
	 * Byte size of each chapter package, same order as gChapterPkgFilename. A finished download
	 * must have exactly this length; the download server's packages are filled up to it (chapter
	 * 1 is over one 20 MiB download block, so it comes in two and is joined). Chapters 2 to 10
	 * are not served yet.
	 */
	public static final int[] gChapterPkgSize = {
		1048576, 22020096, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576 };

	/**
	 * Byte size of each voice pack "voiceNN.pak", NN = chapter 0 to 10. A pack counts as valid
	 * only with exactly this length; the packs inside the served chapter packages are filled up
	 * to it.
	 */
	public static final long[] gResourceData = {
		65536L, 65536L, 65536L, 65536L, 65536L, 65536L,
		65536L, 65536L, 65536L, 65536L, 65536L };

	/**
	 * Resource folders under kdMacros.USER_PATH, indexed by the resource type code of packinfo.db
	 * (0 images, 1 movies, 2 scripts, 3 sounds).
	 */
	public static final String[] gResourceType = { "images", "movies", "scripts", "sounds" };

	/**
	 * Least number of files a resource folder must hold to count as present, same order as
	 * gResourceType: what chapters 0 and 1 unpack.
	 */
	public static final int[] gResourceCount = { 9, 0, 3, 2 };

	/**
	 * Script table read by "#assign1 $W(var), table, index": result = TB_TABLE1[table][index].
	 * Invented values: table 0 counts up, table 1 holds powers of two, table 2 steps by ten.
	 */
	public static final int[][] TB_TABLE1 = {
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
		{ 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 },
		{ 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 } };

	/**
	 * Script table read by "#assign2 $W(var), -, index": the dates (MMDD) the time-leap counter
	 * jumps between. Invented values.
	 */
	public static final int[] TB_TimeLeap = { 701, 705, 712, 718, 723, 728, 801, 806, 811, 815 };

	/**
	 * Background music slot.
	 */
	public static class BGMDATA {
		public MediaPlayer pPlayer;
		public String strSound;
		public float nChannelVol;
		public boolean isValid;
	}

	/**
	 * Sound effect channel.
	 */
	public static class SEDATA {
		public MediaPlayer pPlayer;
		public String strSound;
		public float nChannelVol;
		public boolean bLoop;
	}

	/**
	 * Voice slot; voiceStrength is the variance of the last captured FFT bytes.
	 */
	public static class VOCDATA {
		public MediaPlayer pPlayer;
		public Visualizer mVisualizer;
		public Equalizer mEqualizer;
		public int voiceStrength;
	}

	//// ----------------- conversions ---------------------

	/**
	 * Numbers are truncated, booleans give 1 or 0, text is read as a decimal (or 0x hex) number
	 * after trimming. Anything else, null or unreadable text gives 0.
	 */
	public static int ObjectToInt(Object obj) {
		if (obj == null) {
			return 0;
		}
		if (obj instanceof Number) {
			// Fractions are cut toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
			return ((Number) obj).intValue();
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue() ? 1 : 0;
		}
		if (obj instanceof String) {
			// "2.7" gives 2 and "0x1F" gives 31. A value beyond the int range saturates in the
			// double-to-int cast, e.g. "0xFFFFFFFF" gives 2147483647, not -1.
			return (int) parseNumber((String) obj);
		}
		return 0;
	}

	public static float ObjectToFloat(Object obj) {
		if (obj == null) {
			return 0.0f;
		}
		if (obj instanceof Number) {
			return ((Number) obj).floatValue();
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue() ? 1.0f : 0.0f;
		}
		if (obj instanceof String) {
			return (float) parseNumber((String) obj);
		}
		return 0.0f;
	}

	/**
	 * True for Boolean true, a nonzero number, and the texts "YES", "TRUE" (any case) or a
	 * nonzero number. False for everything else, null and "" included.
	 */
	public static boolean ObjectToBoolean(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue() != 0;
		}
		// Other objects go by their text, e.g. "no" reads as 0 and gives false.
		String str = obj.toString().trim();
		if (str.equalsIgnoreCase("YES") || str.equalsIgnoreCase("TRUE")) {
			return true;
		}
		return parseNumber(str) != 0;
	}

	private static double parseNumber(String text) {
		String str = text.trim();
		if (str.length() == 0) {
			return 0;
		}
		try {
			// Hex goes through Long, so more than 16 hex digits fails and gives 0.
			if (str.startsWith("0x") || str.startsWith("0X")) {
				return Long.parseLong(str.substring(2), 16);
			}
			if (str.startsWith("-0x") || str.startsWith("-0X")) {
				return -Long.parseLong(str.substring(3), 16);
			}
			// Decimal text also accepts exponents, e.g. "1e3" gives 1000.
			return Double.parseDouble(str);
		} catch (NumberFormatException e) {
			// Text with trailing characters, such as "12abc", gives 0.
			return 0;
		}
	}

	/**
	 * null gives "", anything else its toString().
	 */
	public static String toStringAny(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.toString();
	}

	/**
	 * A Hashtable is returned as it is; any other map (plists load dictionaries as HashMap) is
	 * copied into a new Hashtable, leaving out null keys and values. Anything else gives null.
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, Object> getHashtableFromObject(Object obj) {
		if (obj instanceof Hashtable) {
			// The same table is returned, so changes by the caller reach the original.
			return (Hashtable<String, Object>) obj;
		}
		if (obj instanceof Map) {
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) obj).entrySet()) {
				// Hashtable throws on null keys or values, so those entries are skipped.
				if (entry.getKey() != null && entry.getValue() != null) {
					result.put(entry.getKey().toString(), entry.getValue());
				}
			}
			return result;
		}
		return null;
	}

	public static boolean intToBoolean(int value) {
		return value != 0;
	}

	public static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Clamps an opacity to 0..255.
	 */
	public static int checkOpacity(int opacity) {
		if (opacity < 0) {
			return 0;
		}
		if (opacity > 255) {
			return 255;
		}
		return opacity;
	}

	/**
	 * Null-safe equality: two nulls are equal, a null never equals text.
	 */
	public static boolean CompareString(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return str1 == str2;
		}
		return str1.equals(str2);
	}

	/**
	 * The list itself, or an empty list for null, so it can be walked without a check.
	 */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			// The empty list is immutable; adding to it throws.
			return Collections.emptyList();
		}
		return list;
	}

	//// ----------------- C-style arrays ---------------------

	/**
	 * Copies length entries from src to dest, both starting at offset (dest comes first, as in C).
	 */
	public static void memcpy(byte[] dest, byte[] src, int offset, int length) {
		// The same offset is used on both sides, so dest must hold offset + length entries: offset
		// 4 with length 8 copies src[4..11] into dest[4..11].
		System.arraycopy(src, offset, dest, offset, length);
	}

	public static void memcpy(boolean[] dest, boolean[] src, int offset, int length) {
		System.arraycopy(src, offset, dest, offset, length);
	}

	/**
	 * Sets the first length bytes to value.
	 */
	public static void memset(byte[] array, int value, int length) {
		for (int i = 0; i < length; i++) {
			// Only the low 8 bits are kept, e.g. 256 stores 0.
			array[i] = (byte) value;
		}
	}

	//// ----------------- resources ---------------------

	public static boolean assetExists(Activity app, String path) {
		try {
			// open succeeds only for an existing asset; the stream is closed at once.
			InputStream is = app.getAssets().open(path);
			is.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Where a downloaded script lives: kdMacros.USER_PATH + "scripts/" + file name.
	 */
	private static File downloadedScript(String fileName) {
		return new File(kdMacros.USER_PATH + "scripts/" + fileName);
	}

	/**
	 * Tells whether the script "<name>.src" exists, downloaded or in the assets.
	 */
	public static boolean checkResourceText(Activity app, String name) {
		String fileName = name + ".src";
		// A downloaded copy is preferred over the one in the assets.
		if (downloadedScript(fileName).isFile()) {
			return true;
		}
		return assetExists(app, fileName);
	}

	/**
	 * Reads a script as its lines (line ends and a leading byte order mark removed): the
	 * downloaded copy first, then the one in the assets. A script found nowhere, or unreadable,
	 * gives an empty list.
	 */
	public static Vector<String> getResourceText(Activity app, String fileName, String encoding) {
		Vector<String> lines = new Vector<String>();
		InputStream is = null;
		try {
			File file = downloadedScript(fileName);
			if (file.isFile()) {
				is = new FileInputStream(file);
			} else {
				is = app.getAssets().open(fileName);
			}
			// An unknown encoding name throws UnsupportedEncodingException, an IOException, which
			// is logged and leaves the list empty.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
			String line;
			while ((line = reader.readLine()) != null) {
				// The byte order mark is removed only from the first line.
				if (lines.isEmpty() && line.length() > 0 && line.charAt(0) == '\uFEFF') {
					line = line.substring(1);
				}
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			kdMacros.KDLOGERROR(kdMacros.LOG_TAG, "Failed to read script " + fileName + ": " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return lines;
	}

	//// ----------------- memory and logs ---------------------

	/**
	 * Runs a collection after a screen has dropped its images; tag names the screen in the log.
	 */
	public static void releaseMemory(String tag) {
		// System.gc only requests a collection; the logged figures may not reflect it.
		System.gc();
		kdMacros.KDLOG(kdMacros.LOG_TAG, "releaseMemory " + tag + ": " + getMemoryUse());
	}

	/**
	 * Java heap in use and native heap in use, e.g. "J:12,345KB N:3MB".
	 */
	public static String getMemoryUse() {
		return "J:" + kdMacros.STR_MEMORY_SIZE(kdMacros.GET_USED_MEMORY())
				+ " N:" + kdMacros.STR_MEMORY_SIZE(kdMacros.GET_USED_HEAP());
	}

	/**
	 * Traces a script line. With kdMacros.DEBUG on, the line also goes to the file
	 * kdMacros.USER_PATH + "script.log".
	 */
	public static void logToFile(String text) {
		// With DEBUG off, nothing goes to logcat either.
		if (!kdMacros.DEBUG) {
			return;
		}
		Log.v(kdMacros.LOG_TAG, text);
		try {
			// Opened in append mode and closed for each line, so every line reaches the file as it
			// is logged.
			FileWriter writer = new FileWriter(kdMacros.USER_PATH + "script.log", true);
			writer.write(text);
			writer.write('\n');
			writer.close();
		} catch (IOException e) {
			Log.e(kdMacros.LOG_TAG, "logToFile: " + e);
		}
	}
}
