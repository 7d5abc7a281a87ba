package com.zalnolix.widget;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ApkUtils {
  // The ad's icon on the SD card; null with no SD card or when it can't be had
  static String getIconPath(Context context, String iconUrl)
  {
    String sdCardPath = PropertiesStore.getSdCardPath();
    if (sdCardPath == null) {
      return null;
    }
    return keepIcon(new File(sdCardPath + "/download/icon"), iconUrl);
  }

  // Keeps the icon in dir, fetched from iconUrl when it is not there yet; its path, or null when it can't be had
  static String keepIcon(File dir, String iconUrl)
  {
    File file = new File(dir, Integer.toHexString(iconUrl.hashCode()) + ".png");
    if (file.exists()) {
      return file.getAbsolutePath();
    }
    try {
      dir.mkdirs();
      HttpURLConnection conn = (HttpURLConnection)new URL(iconUrl).openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      InputStream input = conn.getInputStream();
      FileOutputStream output = new FileOutputStream(file);
      byte[] buffer = new byte[4096];
      int length;
      while ((length = input.read(buffer)) > 0) {
        output.write(buffer, 0, length);
      }
      output.close();
      input.close();
      conn.disconnect();
      return file.getAbsolutePath();
    } catch (Exception e) {
      DebugLog.logError("icon not fetched: " + iconUrl);
      file.delete();
      return null;
    }
  }
}
