package com.ixvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnolix.widget.AppStart;
import com.zalnolix.widget.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
	private AdServer server;
	private MainActivity activity;
	private AdView adView;

	@Before
	public void startAdServer() throws Exception {
		// Mounts the SD card, serves the ads' files and points the HTTP proxy at this server.
		server = AppStart.adServer();
	}

	@After
	public void stop() {
		// The null checks let teardown run when a test failed before the timer existed.
		QuMiOffersManager manager = QuMiOffersManager.getInstance();
		if (manager != null && manager.refreshTimer != null)
			manager.refreshTimer.cancel();
		server.stop();
	}

	@Test
	public void showsFetchedBannerReportsItAndRefreshes() throws Exception {
		// Ads are served in turn as inventory[next++ % size]: the first fetch gets 1001, the
		// refresh below gets 1002.
		server.addAd("1001", "t-1001", "DemoPage", 1, "banner.png", "page.html");
		server.addAd("1002", "t-1002", "DemoApp", 2, "banner.png", "demo-app.apk");
		final View banner = startApp();

		// The banner view is sized 320 by 50 and shows the picture served as banner.png, checked
		// by one pixel's colour.
		assertEquals(320, banner.getLayoutParams().width);
		assertEquals(50, banner.getLayoutParams().height);
		assertEquals(0xFF1E88E5, ((BitmapDrawable) banner.getBackground()).getBitmap().getPixel(10, 10));
		// The picture is cached under qumi/ on the SD card, keeping its file name.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "qumi/banner.png").exists());
		// The ids come after the shared display parameters, so the call's text ends with them.
		waitForCall("/api/sdk/stat/Displayed", "&ad_id=1001&track_id=t-1001");
		// One connect call, starting with the code and secret that MainActivity reads from its
		// string resources.
		assertEquals(1, server.received("/api/sdk/connect?app_code=demo-app-code&app_secretkey=demo-app-secret&").size());

		// The refresh timer is set; when it fires, the next ad takes the banner's place
		QuMiOffersManager manager = QuMiOffersManager.getInstance();
		assertTrue(manager.refreshTimer != null);
		// Runs the task directly rather than waiting for the timer's period.
		new BannerRefreshTask(manager).run();
		AppStart.waitFor("the next banner", new Callable<Boolean>() {
			public Boolean call() {
				// A single child that is not the old banner shows AdView removed the old view
				// before adding the new.
				return adView.getChildCount() == 1 && adView.getChildAt(0) != banner;
			}
		});
		waitForCall("/api/sdk/stat/Displayed", "&ad_id=1002&track_id=t-1002");
	}

	@Test
	public void noAdAndNetworkErrorAreReportedToTheListener() throws Exception {
		// No ad was added, so the server answers a non-success state and the fetch ends in this
		// error.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForLog("No ad to display.");
		adView = (AdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0, adView.getChildCount());

		// With the server gone the request itself fails, which the listener gets as a different
		// message.
		server.stop();
		QuMiOffersManager.getInstance().getDisplayAd(adView);
		waitForLog("Network error.");
	}

	@Test
	public void undecodablePictureIsNoAdAndIsNotCached() throws Exception {
		// As on a phone, data that is no picture decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// An HTML page stands as the picture, so decoding it gives null.
		server.addAd("1003", "t-1003", "DemoPage", 1, "page.html", "page.html");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitForLog("No ad to display.");
		// The timer is set even when the fetch yielded no ad.
		assertTrue(QuMiOffersManager.getInstance().refreshTimer != null);
		// The undecodable download is not left in the cache.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "qumi/page.html").exists());
	}

	@Test
	public void startsWithoutThePhoneStatePermission() throws Exception {
		// A new process, before the phone has told its carrier
		for (String name : new String[] { "carrierName", "carrierCountryCode", "mobileCountryCode" }) {
			// Clears the static carrier fields so QuMiConnectCore has to read them again.
			Field field = QuMiConnectCore.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(phone).setReadPhoneStatePermission(false);
		server.addAd("1001", "t-1001", "DemoPage", 1, "banner.png", "page.html");
		startApp();
		// Without READ_PHONE_STATE the app still connects, with verifier left empty.
		waitForCall("/api/sdk/connect", "&verifier=");
	}

	@Test
	public void clickOpensTheAdsPageInTheApp() throws Exception {
		server.addAd("1002", "t-1002", "DemoPage", 1, "banner.png", "page.html");
		// Click event 1 targets a page: the click is reported and QuMiActivity is started.
		startApp().performClick();
		waitForCall("/api/sdk/stat/Clicked", "&ad_id=1002&track_id=t-1002");

		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(QuMiActivity.class.getName(), opened.getComponent().getClassName());
		QuMiActivity page = Robolectric.buildActivity(QuMiActivity.class, opened).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The WebView loads the ad's target URL, passed along in the intent.
		assertEquals(server.url("page.html"), Shadows.shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void clickDownloadsTheAppAndStartsItsInstall() throws Exception {
		// Click event 2 offers the app for download; the positive button accepts the offer.
		answerDownloadOffer(DialogInterface.BUTTON_POSITIVE);

		waitForCall("/api/sdk/stat/Downloaded", "&ad_id=1001&track_id=t-1001");
		// The install activity starts some time after the download report, so the test waits for
		// it.
		AppStart.waitFor("the install", new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
		File saved = new File(Environment.getExternalStorageDirectory(), "qumi/DemoApp.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install opens qumi/DemoApp.apk, named after app_name, holding the served APK's
		// bytes.
		assertEquals(Uri.fromFile(saved), install.getData());
		assertTrue(Arrays.equals(Files.readAllBytes(new File("target/demo-app.apk").toPath()), Files.readAllBytes(saved.toPath())));
		// The offer dialog is closed and the click was reported once.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.received("/api/sdk/stat/Clicked").size());
	}

	@Test
	public void cancelledDownloadOfferDownloadsNothing() throws Exception {
		AlertDialog dialog = answerDownloadOffer(DialogInterface.BUTTON_NEGATIVE);
		// Runs work posted to the main looper, so any download the answer started would show.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		// No other dialog replaced the offer.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "qumi/DemoApp.apk").exists());
		waitForCall("/api/sdk/stat/Clicked", "&ad_id=1001&track_id=t-1001");
		// The APK was never requested.
		assertTrue(server.received("/files/demo-app.apk").isEmpty());
	}

	// Clicks a banner that offers its app for download, and answers the offer with that button
	private AlertDialog answerDownloadOffer(int button) throws Exception {
		server.addAd("1001", "t-1001", "DemoApp", 2, "banner.png", "demo-app.apk");
		startApp().performClick();
		// The latest AlertDialog is the download offer the click just showed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		return dialog;
	}

	// Starts the app and waits for its banner
	private View startApp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		adView = (AdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		AppStart.waitFor("the banner", new Callable<Boolean>() {
			public Boolean call() {
				return adView.getChildCount() > 0;
			}
		});
		return adView.getChildAt(0);
	}

	/**
	 * Waits until the server has recorded a call under path whose full text ends with ending.
	 */
	private void waitForCall(final String path, final String ending) throws Exception {
		AppStart.waitFor(path + " with " + ending, new Callable<Boolean>() {
			public Boolean call() {
				for (String call : server.received(path)) {
					if (call.endsWith(ending))
						return true;
				}
				return false;
			}
		});
	}

	/**
	 * Waits for an error-level log under tag AdView that equals message exactly.
	 */
	private void waitForLog(final String message) throws Exception {
		AppStart.waitFor("the log " + message, new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
					if (item.type == Log.ERROR && item.msg.equals(message))
						return true;
				}
				return false;
			}
		});
	}
}
