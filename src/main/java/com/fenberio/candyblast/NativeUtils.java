/*
 * Stores the activity passed to configure in a static field; each call replaces the one kept
 * before.
 */
package com.fenberio.candyblast;

import android.app.Activity;

/**
 * Keeps the activity for the engine's calls
 */
public class NativeUtils {
	static Activity s_activity;

	public static void configure(Activity activity) {
		s_activity = activity;
	}
}
