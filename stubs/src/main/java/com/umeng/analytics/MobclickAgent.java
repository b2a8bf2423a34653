/*
 * Stand-in for the analytics SDK's MobclickAgent (stubs/, not part of the app): it reports
 * nothing to any server and keeps each call it gets as a line in EVENTS, in order.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String line) {
		EVENTS.add(line);
	}

	/**
	 * Umeng's onResume starts session and page-duration tracking for the context. This stub only
	 * appends a line naming the context's class.
	 */
	public static void onResume(Context context) {
		record("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		record("onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String id, String label) {
		record("onEvent " + id + " " + label);
	}

	public static void onEvent(Context context, String id, Map<String, String> values) {
		record("onEvent " + id + " " + values);
	}

	public static void onEventBegin(Context context, String id) {
		record("onEventBegin " + id);
	}

	public static void onEventEnd(Context context, String id) {
		record("onEventEnd " + id);
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
		record("setDefaultReportPolicy " + policy);
	}

	public static void openActivityDurationTrack(boolean track) {
		record("openActivityDurationTrack " + track);
	}

	public static void flush(Context context) {
		record("flush");
	}
}
