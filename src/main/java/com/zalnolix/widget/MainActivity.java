package com.zalnolix.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvarex.AdView;
import com.ixvarex.QuMiOffersManager;

// The app's start: the banner ad, the pending push ad, and the download that a push ad's notification leads to
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AdView adView = new AdView(this);
    setContentView(adView);

    QuMiOffersManager.init(this, getString(R.string.qumi_code), getString(R.string.qumi_secret));
    QuMiOffersManager.getInstance().getDisplayAd(adView);

    new LocationThread(this).start();

    final Intent intent = getIntent();
    new Thread(new Runnable() {
      public void run() {
        String flag = intent.getStringExtra("notification_flag");
        if ("no_get".equals(flag)) {
          download(intent.getStringExtra("no_app_url"), intent.getStringExtra("no_ad_name"), intent.getStringExtra("no_ad_text"));
        } else if ("no_third".equals(flag)) {
          String packageName = intent.getStringExtra("packagename");
          download(intent.getStringExtra("ex_app_url"), packageName, packageName);
        } else {
          AdNotifier.getInstance(MainActivity.this).showPendingPushAd(MainActivity.this);
        }
      }
    }).start();
  }

  // Downloads the app at url, or resumes it from the position kept
  private void download(String url, String name, String text) {
    DownloadTask task = new DownloadTask(this, url, text, name, text);
    task.setCurrentPageUrl(url);
    task.downloadWithResume(true, name + ".apk", name, null, null, null);
  }
}
