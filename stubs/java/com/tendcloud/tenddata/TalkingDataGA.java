package com.tendcloud.tenddata;

/*
 * Stand-in for TalkingDataGA of the TalkingData game analytics SDK (outside code, not shipped
 * here). Nothing is sent anywhere: each call is recorded in memory, in CALLS, one line a call.
 */

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TalkingDataGA {
	/** The calls made so far, e.g. "onEvent Shop {Shop=...}". */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Activity activity) {
		CALLS.add("onResume " + (activity == null ? null : activity.getClass().getSimpleName()));
	}

	public static void onEvent(String eventId, Map<String, Object> eventData) {
		CALLS.add("onEvent " + eventId + " " + (eventData == null ? "{}" : new TreeMap<String, Object>(eventData)));
	}
}
