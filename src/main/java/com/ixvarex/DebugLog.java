/*
 * Forwards debug and error messages to the Android log under the caller's tag.
 */
package com.ixvarex;

import android.util.Log;

final class DebugLog {

	static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
