/*
 * Wraps a single private SharedPreferences file as a process-wide singleton; the first Context
 * passed to getInstance fixes which file is used.
 */
package com.zalnolix.widget;

import android.content.Context;
import android.content.SharedPreferences;

final class PrefsStore {
  private Context context;
  private static PrefsStore instance = null;
  private SharedPreferences prefs;
  private boolean ready;

  private PrefsStore(Context context) {
    this.context = context;
    // The file name is the app's package name followed by a fixed suffix.
    this.prefs = this.context.getSharedPreferences(context.getPackageName() + "dianlesdk", Context.MODE_PRIVATE);
  }

  static PrefsStore getInstance(Context context) {
    if (instance == null) {
      instance = new PrefsStore(context);
    }
    return instance;
  }

  String getString(String name, String defValue) {
    return this.prefs.getString(name, defValue);
  }

  String putString(String name, String value) {
    // commit writes synchronously; the method returns the value it was given.
    this.prefs.edit().putString(name, value).commit();
    return value;
  }
}
