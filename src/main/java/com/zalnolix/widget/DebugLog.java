/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.zalnolix.widget;

import android.util.Log;

final class DebugLog {
  static void logError(String msg) {
    Log.e("zalnolix", msg);
  }
}
