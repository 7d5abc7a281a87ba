/*
 * Shows an ad as a status-bar notification. showPendingPushAd reads a saved ad from PrefsStore,
 * builds an Intent for the activity whose class name is stored under "can", and passes it to
 * showAdNotification. That method builds the notification and inflates its layout locally.
 * setIconInViews searches that view tree for an ImageView, puts the ad icon into it and only then
 * posts the notification. The single shared instance keeps the manager and the last notification
 * built, so each call replaces them.
 */
package com.zalnolix.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdNotifier
{
  private NotificationManager notificationManager;
  private Notification notification;
  private static AdNotifier instance = null;

  private AdNotifier(Context context) {
  }

  public static AdNotifier getInstance(Context context)
  {
    if (instance == null) {
      instance = new AdNotifier(context);
    }
    return instance;
  }

  public void showAdNotification(Context context, int noId, Intent intent, String adText, String adCode, String adName, String iconUrl, int type)
  {
    // The "coin" preference may hold a custom icon resource id; a non-numeric value makes parseInt
    // throw, and the default "0" selects the SDK icon.
    int noIconId = Integer.parseInt(PrefsStore.getInstance(context).getString("coin", "0"));

    if (noIconId == 0) {
      noIconId = PushAdManager.notificationIcon;
    }

    this.notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
    this.notification = new Notification(noIconId, adText, System.currentTimeMillis());

    PendingIntent pendingIntent = null;
    // type 1 targets a service; any other value targets an activity. noId serves as both request
    // code and notification id, and FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the
    // same code so the new extras are used.
    if (type == 1)
      pendingIntent = PendingIntent.getService(context, noId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    else {
      pendingIntent = PendingIntent.getActivity(context, noId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    // "0" lets a tap dismiss the ad; any other code makes it an ongoing notification the user
    // cannot swipe away. adCode must not be null here.
    if (adCode.equals("0"))
      this.notification.flags = Notification.FLAG_AUTO_CANCEL;
    else {
      this.notification.flags = Notification.FLAG_ONGOING_EVENT;
    }

    this.notification.setLatestEventInfo(context, adName, adText, pendingIntent);
    LinearLayout layout = new LinearLayout(context);
    // Inflating the RemoteViews into a throwaway layout gives a real view tree whose ImageView ids
    // can be found; changes are still made through contentView.
    ViewGroup viewGroup = (ViewGroup)this.notification.contentView.apply(context, layout);

    // The notification is posted only inside setIconInViews, so a layout without any ImageView
    // shows nothing.
    setIconInViews(context, viewGroup, noId, iconUrl, this.notificationManager, this.notification);
  }

  // Finds the first ImageView of the inflated notification layout and puts the ad icon into it
  private static boolean setIconInViews(Context context, ViewGroup group, int noId, String iconUrl, NotificationManager manager, Notification notification)
  {
    String path;
    int count = group.getChildCount();
    for (int index = 0; index < count; index++) {
      if ((group.getChildAt(index) instanceof ImageView)) {
        // Icon order: decode the file at the stored icon path; with no path and no SD card, use
        // PushAdManager's cached icon; with no path but an SD card present, use the default icon.
        // A failed decode also falls back to the default.
        path = ApkUtils.getIconPath(context, iconUrl);
        Bitmap bitmap=null;
        if (path != null) {
          bitmap = BitmapFactory.decodeFile(path);
          if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), PushAdManager.notificationIcon);
          }
        }
        else if (PropertiesStore.getSdCardPath() == null) {
          bitmap = PushAdManager.loadCachedIcon(context, iconUrl);
          if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), PushAdManager.notificationIcon);
          }

        }
        else
        {
          bitmap = BitmapFactory.decodeResource(context.getResources(), PushAdManager.notificationIcon);
        }

        notification.contentView.setImageViewBitmap(group.getChildAt(index).getId(), bitmap);

        manager.notify(noId, notification);

        return true;
      }
      // Depth-first search: the first ImageView found wins, and true propagates upward to stop
      // scanning the remaining siblings.
      if ((group.getChildAt(index) instanceof ViewGroup) && setIconInViews(context, (ViewGroup)group.getChildAt(index), noId, iconUrl, manager, notification)) {
        return true;
      }
    }

    return false;
  }

  public void showPendingPushAd(Context context)
  {
    DebugLog.logError("getPushADFromNative");
    PrefsStore prefs = PrefsStore.getInstance(context);
    String iconUrl = prefs.getString("icon_url", null);
    String adName = prefs.getString("ad_name", null);
    String adText = prefs.getString("ad_text", null);
    String adUrl = prefs.getString("ad_url", null);
    String adCode = prefs.getString("clearable", null);
    // The id is parsed before the null check, so a non-numeric stored id throws even when the ad
    // is incomplete.
    int noId = Integer.parseInt(prefs.getString("ad_no_id", "0"));
    // An ad is shown only when all five text fields were saved; otherwise the call does nothing.
    if ((iconUrl == null) || (adName == null) || (adText == null) || (adUrl == null) || (adCode == null)) {
      return;
    }

    DebugLog.logError("reminderLater");

    PushAdManager.adDisabled = false;

    Intent intent = new Intent();

    String activityName = prefs.getString("can", "com.zalnolix.widget.MainActivity");

    intent.setClassName(context, activityName);

    // The "no_get" flag and the "no_" extras tell the target activity which ad was tapped and
    // where to open it.
    intent.putExtra("notification_flag", "no_get");

    intent.putExtra("no_app_url", adUrl);

    intent.putExtra("no_id", noId);

    intent.putExtra("no_icon_url", iconUrl);

    intent.putExtra("no_ad_name", adName);

    intent.putExtra("no_ad_text", adText);

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    showAdNotification(context, noId, intent, adText, adCode, adName, iconUrl, 0);
  }
}
