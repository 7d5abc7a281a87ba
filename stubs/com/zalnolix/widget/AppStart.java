/*
 * Stand-in for the phone: starts the app as its users do, MainActivity launched in Robolectric with external
 * storage mounted (an SD card), against the stand-in ad server (standin.AdServer), and prints what the app shows.
 * Run it with the README's start command. Its helpers serve the tests too.
 */
package com.zalnolix.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		final AdServer server = adServer();
		server.addAd("1001", "t-1001", "DemoApp", 2, "banner.png", "demo-app.apk");
		server.addAd("1002", "t-1002", "DemoPage", 1, "banner.png", "page.html");
		storePendingAd(server.url("icon.png"), server.url("demo-app.apk"));

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewGroup adView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("the banner", new Callable<Boolean>() {
			public Boolean call() {
				return adView.getChildCount() > 0 && !server.received("/api/sdk/stat/Displayed").isEmpty();
			}
		});
		View banner = adView.getChildAt(0);
		System.out.println("banner shown: " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height);

		final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the push ad", new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(manager).size() > 0;
			}
		});
		// The user taps the push ad: the app downloads the ad's app
		Intent tap = Shadows.shadowOf(Shadows.shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		waitFor("the download", new Callable<Boolean>() {
			public Boolean call() {
				return !DownloadTask.getNotifyIdMap().isEmpty();
			}
		});
		for (Notification notification : Shadows.shadowOf(manager).getAllNotifications())
			System.out.println("notification: " + shownText(activity, notification));
		for (String call : server.received("/"))
			System.out.println("the ad server received: " + call);
		server.stop();
	}

	// The stand-in ad server with the ads' files, reached by the app's fixed host; SD card mounted
	public static AdServer adServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdServer server = new AdServer();
		server.serve("banner.png", "stubs/files/banner.png");
		server.serve("icon.png", "stubs/files/icon.png");
		server.serve("page.html", "stubs/files/page.html");
		server.serve("demo-app.apk", "target/demo-app.apk");
		server.proxyAdHost();
		return server;
	}

	// A pending push ad, as the app keeps it in its preferences
	public static void storePendingAd(String iconUrl, String adUrl) {
		PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
		prefs.putString("icon_url", iconUrl);
		prefs.putString("ad_name", "DemoApp");
		prefs.putString("ad_text", "DemoApp: try it now");
		prefs.putString("ad_url", adUrl);
		prefs.putString("clearable", "0");
		prefs.putString("ad_no_id", "7");
	}

	// Runs the main looper until the condition holds; fails after 20 s
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	// The ticker and the texts that the notification shows
	public static String shownText(Context context, Notification notification) {
		StringBuilder text = new StringBuilder(String.valueOf(notification.tickerText));
		addTexts(notification.contentView.apply(context, new FrameLayout(context)), text);
		return text.toString();
	}

	private static void addTexts(View view, StringBuilder text) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				addTexts(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
