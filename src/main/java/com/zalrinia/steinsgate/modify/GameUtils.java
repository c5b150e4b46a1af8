/*
 * Holds static helpers: one writes a debug line under the engine's log tag, and the other builds a
 * purchase order number from the clock and a shared random source.
 */
package com.zalrinia.steinsgate.modify;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.kd.config.kdMacros;

/**
 * Small helpers of the Android port: a debug log line and the order number of a purchase.
 */
public class GameUtils {

	private static final Random random = new Random();

	public static void Log(String msg) {
		android.util.Log.d(kdMacros.LOG_TAG, msg == null ? "null" : msg);
	}

	/**
	 * A new order number for a purchase: the local time to the second (yyMMddHHmmss) followed by
	 * five random digits, e.g. "140705183012" + "04217".
	 */
	public static String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		String key = format.format(new Date());
		synchronized (random) {
			// Two calls within the same second differ only in these five digits, so each pair has
			// one chance in 100000 of repeating.
			key += String.format(Locale.US, "%05d", random.nextInt(100000));
		}
		return key;
	}
}
