package com.zalnolix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PushAdManager {
  static int notificationIcon = android.R.drawable.stat_notify_more;
  static boolean adDisabled = false;
  static boolean connected = false;
  static boolean started = false;
  static boolean paused = false;

  // The ad's icon kept in the app's own storage, for a phone with no SD card
  static Bitmap loadCachedIcon(Context context, String iconUrl)
  {
    String path = ApkUtils.keepIcon(context.getFilesDir(), iconUrl);
    if (path == null) {
      return null;
    }
    return BitmapFactory.decodeFile(path);
  }
}
