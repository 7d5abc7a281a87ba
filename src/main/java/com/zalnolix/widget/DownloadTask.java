/*
 * Downloads one APK from a URL with resume support and mirrors its progress in a custom
 * notification. The layout and view ids of that notification are looked up by reflection in the
 * host app's R class. The constructor sets the database before createNotification, which reads the
 * saved position and length to show the starting progress and reuses a saved notification id.
 * downloadWithResume fetches the length if none is stored, records it, then requests the remaining
 * byte range. It writes chunks into a random-access file while persisting the position after each
 * one. On success it switches to a tap-to-install notification; on failure it shows an interrupted
 * state whose intent reopens the host activity.
 */
package com.zalnolix.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

final class DownloadTask {
  private int notifyId;
  private String downUrl;
  private Context context;
  private NotificationManager notificationManager;
  private DownloadDatabase database;
  private PrefsStore prefsStore;
  HttpURLConnection connection;
  private Notification notification;
  private String currentPageUrl;
  private boolean clearable;
  private String saveDir;
  long lastUpdateTime = System.currentTimeMillis();
  static boolean cancelled = false;
  /**
   * Maps an installed APK's package name to the notification id that announced it; static, so
   * every task shares it.
   */
  private static HashMap<String, Integer> notifiedIds = new HashMap<String, Integer>();
  /**
   * Incremented before use, so the first id assigned without a saved record is 1.
   */
  private static int notificationId = 0;
  /**
   * Each interrupted download takes the next request code, so every PendingIntent stays distinct
   * instead of reusing earlier extras.
   */
  private static int pendingRequestCode = 10000;

  DownloadTask(Context context, String downUrl, String tickerText, String title, String description) {
    try {
      this.database = DownloadDatabase.getInstance(context);

      createNotification(context, downUrl, tickerText, title, description);

      // Set after createNotification, so if that call throws, the exception is swallowed and
      // prefsStore stays null.
      this.prefsStore = PrefsStore.getInstance(context);
    }
    catch (Exception e)
    {
    }
  }

  // Looks up a resource id of the host app's R class by reflection
  int getResId(String className, String name)
  {
    int resId = 0;
    try {
      // For className "id" the class is "<package>.R$id"; a missing class or field leaves the
      // result 0.
      Class<?> resClass = Class.forName(this.context.getPackageName() + ".R$" + className);

      Field field = resClass.getField(name);
      // The fields are static, so the argument passed to get is ignored.
      resId = Integer.parseInt(field.get(field.getName()).toString());
    } catch (Exception e) {
    }
    return resId;
  }

  static int getResIdStatic(Context context, String className, String name)
  {
    int resId = 0;
    try {
      Class<?> resClass = Class.forName(context.getPackageName() + ".R$" + className);

      Field field = resClass.getField(name);
      resId = Integer.parseInt(field.get(field.getName()).toString());
    } catch (Exception e) {
    }
    return resId;
  }

  public void createNotification(Context context, String downUrl, String tickerText, String title, String description)
  {
    this.context = context;
    File storageDir = Environment.getExternalStorageDirectory();
    // Downloads are saved under "<external storage>/download".
    this.saveDir = (storageDir.getParent() + "/" + storageDir.getName() + "/download");

    this.downUrl = downUrl;

    int completeSize = this.database.getLastPosition(this.downUrl);

    int fileLength = this.database.getTotalLength(this.downUrl);

    int progress = 0;
    if (fileLength != 0) {
      // Example: 2500 of 10000 bytes saved gives (int)(2500*100/10000) = 25 percent.
      progress = (int)(completeSize * 100.0F / fileLength);
    }

    this.notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
    this.notification = new Notification(android.R.drawable.stat_sys_download, tickerText, 0L);

    this.notification.flags = Notification.FLAG_AUTO_CANCEL;

    // An empty intent gives the progress notification a click target that does nothing.
    this.notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

    this.notification.contentView = new RemoteViews(context.getPackageName(), getResId("layout", "download_notification"));

    this.notification.contentView.setProgressBar(getResId("id", "progress_bar"), 100, progress, false);

    this.notification.contentView.setTextViewText(getResId("id", "progress_text"), progress + "%");

    this.notification.contentView.setTextViewText(getResId("id", "title"), title);

    this.notification.contentView.setTextViewText(getResId("id", "description"), description);

    this.notification.contentView.setImageViewResource(getResId("id", "appIcon"), android.R.drawable.stat_sys_download);

    int noId = this.database.getNoId(this.downUrl);

    // A positive saved id keeps a resumed download in the same notification; otherwise the next
    // counter value is used.
    if (noId > 0)
    {
      DebugLog.logError("no_id=" + noId);
      this.notifyId = noId;
    } else {
      this.notifyId = (++notificationId);
      DebugLog.logError("mId=" + this.notifyId);
    }

    this.notificationManager.notify(this.notifyId, this.notification);

    DebugLog.logError("----CreateNotific-----");
  }

  boolean downloadWithResume(boolean flag, String path, String appname, String pack_name, String ad_id, String token) { DebugLog.logError("---downloadSupportBreakPoint---" + appname);

    boolean result = false;
    try {
      URL url = new URL(this.downUrl);

      int completeSize = this.database.getLastPosition(this.downUrl);

      int fileLength = this.database.getTotalLength(this.downUrl);

      // A stored length of 0 means no record exists yet, so one request is made just to learn the
      // size.
      if (fileLength == 0) {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setRequestMethod("GET");

        conn.setConnectTimeout(5000);

        conn.setReadTimeout(5000);

        // Asking for the identity encoding keeps the server from compressing the body, so the
        // reported length matches the bytes written to disk.
        conn.setRequestProperty("Accept-Encoding", "identity");

        conn.connect();

        fileLength = conn.getContentLength();

        DebugLog.logError("--fileLength--" + fileLength);

        conn.disconnect();

        // The record must exist before the loop, because updateLastPosition only updates existing
        // rows.
        this.database.insertRecord(this.downUrl, fileLength, appname, pack_name, ad_id, token, this.notifyId);
      }

      this.connection = ((HttpURLConnection)url.openConnection());

      this.connection.setRequestMethod("GET");

      this.connection.setConnectTimeout(5000);

      this.connection.setReadTimeout(5000);

      int startPoint = 0;

      // With 2500 bytes saved and a length of 10000 this sends "bytes=2500-10000"; startPoint is
      // always 0.
      this.connection.setRequestProperty("Range", "bytes=" + (startPoint + completeSize) + "-" + fileLength);

      this.connection.connect();

      File tmpDir = new File(PropertiesStore.getSdCardPath() + "/download");

      if (!tmpDir.exists()) {
        tmpDir.mkdirs();
      }

      File file = new File(this.saveDir, path);

      // "rwd" writes file content to storage synchronously on every write.
      RandomAccessFile raf = new RandomAccessFile(file, "rwd");

      // A fresh download preallocates the full length; a resumed one keeps the bytes already
      // written.
      if (completeSize == 0) {
        raf.setLength(fileLength);
      }

      // Positions the file at the resume offset so new bytes continue where the saved position
      // left off.
      raf.seek(completeSize + startPoint);

      this.lastUpdateTime = System.currentTimeMillis();

      this.notification.contentView.setTextViewText(getResId("id", "description"), "正在下载");

      int currentProgress = (int)((completeSize + startPoint) * 100.0F / fileLength);

      this.notification.contentView.setProgressBar(getResId("id", "progress_bar"), 100, currentProgress, false);

      this.notificationManager.notify(this.notifyId, this.notification);

      long lastNotifyTime = System.currentTimeMillis();

      InputStream input = this.connection.getInputStream();

      byte[] buffer = new byte[4096];

      while (true) { int length = input.read(buffer); if (length <= 0) break;
        this.lastUpdateTime = System.currentTimeMillis();

        raf.write(buffer, 0, length);

        completeSize += length;

        // The position is saved after every chunk of up to 4096 bytes, so an interruption resumes
        // from the last chunk written.
        this.database.updateLastPosition(this.downUrl, completeSize);

        int progress = (int)((completeSize + startPoint) * 100.0F / fileLength);

        long now = this.lastUpdateTime;

        // Refresh the notification at most every 500 ms
        if (now - lastNotifyTime > 500L)
        {
          lastNotifyTime = now;

          this.notification.contentView.setProgressBar(getResId("id", "progress_bar"), 100, progress, false);

          this.notification.contentView.setTextViewText(getResId("id", "progress_text"), String.valueOf(progress) + "%");

          this.notificationManager.notify(this.notifyId, this.notification);

          DebugLog.logError("--");
        }
      }

      input.close();

      raf.close();

      Thread.sleep(200L);

      showInstallNotification(this.notification, file, appname);

      // Reads the package name from the downloaded archive and maps it to this notification id;
      // nothing is recorded if the file cannot be parsed.
      recordInstalledPackage(file);

      // Removing the record makes a later download of the same URL start from zero.
      this.database.deleteRecord(this.downUrl);

      if (PushAdManager.connected)
      {
        PushAdManager.connected = false;
        PushAdManager.started = false;
        PushAdManager.paused = false;
      }

      result = true;
    } catch (Exception e) {
      this.notification.contentView.setTextViewText(getResId("id", "description"), "下载中断");

      Intent intent = new Intent();

      String activityName = this.prefsStore.getString("can", "com.zalnolix.widget.MainActivity");

      intent.setClassName(this.context, activityName);

      intent.putExtra("notification_flag", "no_third");

      intent.putExtra("ex_app_url", getCurrentPageUrl());

      // Takes the file name without its extension, e.g. "com.example.app.apk" gives
      // "com.example.app"; a path without a dot makes substring throw from inside this catch.
      intent.putExtra("packagename", path.substring(0, path.lastIndexOf(".")));

      intent.putExtra("notification_id", this.notifyId);

      this.notification.contentIntent = PendingIntent.getActivity(this.context, pendingRequestCode++, intent, 0);

      this.notificationManager.notify(this.notifyId, this.notification);

      if (PushAdManager.connected)
      {
        PushAdManager.paused = false;
        PushAdManager.connected = false;
        PushAdManager.started = false;
      }

      result = false;
    }
    return result;
  }

  private void recordInstalledPackage(File file)
  {
    HashMap<String, String> apkInfo = readApkInfo(this.context, file.getAbsolutePath());

    if (apkInfo != null)
      getNotifyIdMap().put(apkInfo.get("packageName"), this.notifyId);
  }

  private void showInstallNotification(Notification doneNotification, File file, String appname) {
    Intent intent = new Intent();

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // ACTION_VIEW with the APK MIME type hands the file to the system package installer.
    intent.setAction(Intent.ACTION_VIEW);

    Uri uri = Uri.fromFile(file);

    intent.setDataAndType(uri, "application/vnd.android.package-archive");

    this.notification.contentIntent = PendingIntent.getActivity(this.context, 0, intent, 0);

    this.notification.contentView.setTextViewText(getResId("id", "description"), "点击安装！");

    this.notification.contentView.setProgressBar(getResId("id", "progress_bar"), 100, 100, false);

    this.notification.contentView.setTextViewText(getResId("id", "progress_text"), "100%");

    if (isClearable())
      this.notification.flags = Notification.FLAG_AUTO_CANCEL;
    else
      this.notification.flags = Notification.FLAG_AUTO_CANCEL;

    // Callers pass this.notification, so the icon change applies to the notification posted below.
    doneNotification.icon = android.R.drawable.stat_sys_download_done;
    this.notificationManager.notify(this.notifyId, this.notification);
  }

  /**
   * Returns package name, version name and version code as strings, or null when the archive
   * cannot be parsed.
   */
  static HashMap<String, String> readApkInfo(Context context, String filePath) {
    HashMap<String, String> infoMap = new HashMap<String, String>();

    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

    if (info != null) {
      ApplicationInfo appInfo = info.applicationInfo;

      String value = appInfo.packageName;

      infoMap.put("packageName", value);

      value = info.versionName;

      infoMap.put("versionName", value);

      int versionCode = info.versionCode;
      infoMap.put("versionCode", versionCode + "");
    } else {
      infoMap = null;
    }
    return infoMap;
  }

  public static synchronized HashMap<String, Integer> getNotifyIdMap()
  {
    return notifiedIds;
  }

  public boolean isClearable() {
    return this.clearable;
  }

  public void setCurrentPageUrl(String currentPageUrl) {
    this.currentPageUrl = currentPageUrl;
  }

  public String getCurrentPageUrl() {
    return this.currentPageUrl;
  }
}
