/*
 * Forwards a debug message to Android's log under the given tag.
 */
package com.dorderex.sdk.common;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
