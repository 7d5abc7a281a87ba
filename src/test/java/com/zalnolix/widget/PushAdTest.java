/*
 * Robolectric tests of the push ad and the download it leads to: a pending ad kept in the
 * preferences becomes a notification, its tap restarts MainActivity with extras that start the
 * download, and a broken download resumes by a Range request from the position DownloadDatabase
 * kept. Setup drops the singletons' cached instances and the last location and turns banner
 * refresh off; teardown closes the database, turns refresh back on and stops the server. Waits run
 * the main looper through AppStart.waitFor, since MainActivity does its work on threads of its
 * own.
 */
package com.zalnolix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvarex.QuMiOffersManager;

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
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PushAdTest {
	/**
	 * A pixel colour of the served icon.png, telling the fetched icon apart from the default one.
	 */
	private static final int ICON_COLOR = 0xFFFB8C00;
	private AdServer server;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void startAdServer() throws Exception {
		// A new phone: the app's singletons forget the last test's context
		for (Class<?> single : new Class<?>[] { PrefsStore.class, DownloadDatabase.class }) {
			// Nulls each static instance, so getInstance builds a new one on this test's
			// Application.
			Field instance = single.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Cleared so a location kept by another test cannot satisfy startKeepsTheLastLocation.
		LocationThread.setLastLocation(null);
		// A static setting, so stop turns it back on for other test classes.
		QuMiOffersManager.autoRefresh = false;
		server = AppStart.adServer();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stop() {
		DownloadDatabase.getInstance(app).close();
		QuMiOffersManager.autoRefresh = true;
		server.stop();
	}

	@Test
	public void pendingPushAdIsShownAndItsTapDownloadsTheApp() throws Exception {
		// storePendingAd saves ad_no_id 7, the id the notification is posted under.
		AppStart.storePendingAd(server.url("icon.png"), server.url("demo-app.apk"));
		Robolectric.buildActivity(MainActivity.class).setup();
		Notification pushAd = waitForNotification(7);

		assertEquals(ICON_COLOR, shownIcon(pushAd).getPixel(1, 1));
		// clearable 0 gives an auto-cancel notification; pendingAdRules shows that 1 gives an
		// ongoing one.
		assertEquals(Notification.FLAG_AUTO_CANCEL, pushAd.flags);
		Intent tap = Shadows.shadowOf(pushAd.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The tap reopens MainActivity with flag no_get, so it downloads no_app_url.
		assertEquals("no_get", tap.getStringExtra("notification_flag"));

		Robolectric.buildActivity(MainActivity.class, tap).setup();
		// The finished download's notification prompts to install and opens the APK with
		// ACTION_VIEW.
		Notification download = waitForDownloadEnd();
		assertTrue(AppStart.shownText(app, download).contains("点击安装！"));
		assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(download.contentIntent).getSavedIntent().getAction());
		assertDownloaded();
		// Once the download completes, the total length kept for its URL is 0.
		assertEquals(0, DownloadDatabase.getInstance(app).getTotalLength(server.url("demo-app.apk")));
	}

	@Test
	public void brokenDownloadResumesFromTheKeptPosition() throws Exception {
		// The next Range request for the APK sends 200 bytes and then breaks off.
		server.cutNextRange("demo-app.apk", 200);
		Intent intent = new Intent(app, MainActivity.class);
		intent.putExtra("notification_flag", "no_get");
		intent.putExtra("no_app_url", server.url("demo-app.apk"));
		intent.putExtra("no_ad_name", "DemoApp");
		intent.putExtra("no_ad_text", "DemoApp: try it now");
		Robolectric.buildActivity(MainActivity.class, intent).setup();

		// The download's single notification changes to show the interruption.
		AppStart.waitFor("the broken download", new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(notifications).size() == 1
						&& AppStart.shownText(app, Shadows.shadowOf(notifications).getAllNotifications().get(0)).contains("下载中断");
			}
		});
		// The 200 bytes that arrived are kept as the position to resume from.
		assertEquals(200, DownloadDatabase.getInstance(app).getLastPosition(server.url("demo-app.apk")));
		Notification interrupted = Shadows.shadowOf(notifications).getAllNotifications().get(0);
		Intent tap = Shadows.shadowOf(interrupted.contentIntent).getSavedIntent();
		// Its tap takes the no_third path, which MainActivity downloads under the name in
		// packagename.
		assertEquals("no_third", tap.getStringExtra("notification_flag"));
		assertEquals("DemoApp", tap.getStringExtra("packagename"));

		Robolectric.buildActivity(MainActivity.class, tap).setup();
		Notification download = waitForDownloadEnd();
		// The resumed download adds no second notification.
		assertEquals(1, Shadows.shadowOf(notifications).size());
		assertTrue(AppStart.shownText(app, download).contains("点击安装！"));
		// Exactly one request asked for the rest, from the kept position 200 to byte 553.
		assertEquals(1, server.received("/files/demo-app.apk Range: bytes=200-553").size());
		assertDownloaded();
	}

	@Test
	public void pageInPlaceOfTheAppStillEndsTheDownload() throws Exception {
		DownloadTask task = new DownloadTask(app, server.url("page.html"), "Page", "Page", "Page");
		// Building the task already posts its progress notification, whose PendingIntent is
		// immutable.
		PendingIntent downloading = Shadows.shadowOf(notifications).getAllNotifications().get(0).contentIntent;
		assertTrue(Shadows.shadowOf(downloading).isImmutable());
		// A page served in place of an APK still ends the download: true is returned and the kept
		// total is 0.
		assertTrue(task.downloadWithResume(true, "Page.apk", "Page", null, null, null));
		assertEquals(0, DownloadDatabase.getInstance(app).getTotalLength(server.url("page.html")));
	}

	@Test
	public void pendingAdRules() throws Exception {
		AdNotifier notifier = AdNotifier.getInstance(app);
		AppStart.storePendingAd(server.url("icon.png"), server.url("demo-app.apk"));
		// clearable 1 makes the push ad an ongoing notification.
		PrefsStore.getInstance(app).putString("clearable", "1");
		notifier.showPendingPushAd(app);
		assertEquals(Notification.FLAG_ONGOING_EVENT, Shadows.shadowOf(notifications).getNotification(7).flags);

		notifications.cancelAll();
		// With ad_url null nothing is shown, even under a new id.
		PrefsStore.getInstance(app).putString("ad_no_id", "8");
		PrefsStore.getInstance(app).putString("ad_url", null);
		notifier.showPendingPushAd(app);
		assertEquals(0, Shadows.shadowOf(notifications).size());
	}

	@Test
	public void iconFallsBackToAppStorageThenToTheDefaultIcon() throws Exception {
		AdNotifier notifier = AdNotifier.getInstance(app);
		// No SD card: the icon is kept in the app's files dir, as loadCachedIcon does.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppStart.storePendingAd(server.url("icon.png"), server.url("demo-app.apk"));
		notifier.showPendingPushAd(app);
		assertEquals(ICON_COLOR, shownIcon(Shadows.shadowOf(notifications).getNotification(7)).getPixel(1, 1));
		// One file, named by the hex hash of the icon URL plus .png.
		assertEquals(1, app.getFilesDir().listFiles().length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An icon URL the server answers with 404 yields no icon, so the default notificationIcon
		// is shown.
		PrefsStore.getInstance(app).putString("icon_url", server.url("missing.png"));
		notifier.showPendingPushAd(app);
		Bitmap defaultIcon = BitmapFactory.decodeResource(app.getResources(), PushAdManager.notificationIcon);
		assertTrue(defaultIcon.sameAs(shownIcon(Shadows.shadowOf(notifications).getNotification(7))));
	}

	@Test
	public void startKeepsTheLastLocation() throws Exception {
		// Grants fine location and gives the enabled GPS provider a last known fix.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.25);
		location.setLongitude(121.5);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		Robolectric.buildActivity(MainActivity.class).setup();
		AppStart.waitFor("the location", new Callable<Boolean>() {
			public Boolean call() {
				return LocationThread.getLocationText().equals("31.25,121.5");
			}
		});
	}

	/**
	 * Waits until a notification with that id is posted, then returns it.
	 */
	private Notification waitForNotification(final int id) throws Exception {
		AppStart.waitFor("notification " + id, new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(notifications).getNotification(id) != null;
			}
		});
		return Shadows.shadowOf(notifications).getNotification(id);
	}

	// The download's notification, once the app is downloaded and its package recorded
	private Notification waitForDownloadEnd() throws Exception {
		AppStart.waitFor("the end of the download", new Callable<Boolean>() {
			public Boolean call() {
				// The map is keyed by package name; the entry appears when the download ends.
				return DownloadTask.getNotifyIdMap().containsKey("com.example.demoapp");
			}
		});
		// The map is static, so removing the entry keeps it from ending a later wait early.
		return Shadows.shadowOf(notifications).getNotification(DownloadTask.getNotifyIdMap().remove("com.example.demoapp"));
	}

	private void assertDownloaded() throws Exception {
		// The push ad's download goes to download/ on the SD card, named by the ad name plus .apk.
		File saved = new File(Environment.getExternalStorageDirectory(), "download/DemoApp.apk");
		assertTrue(Arrays.equals(Files.readAllBytes(new File("target/demo-app.apk").toPath()), Files.readAllBytes(saved.toPath())));
	}

	// The bitmap in the first ImageView of the notification's view that shows one
	private static Bitmap shownIcon(Notification notification) {
		Context context = RuntimeEnvironment.getApplication();
		// Inflates the notification's RemoteViews into a throwaway parent so its views can be
		// searched.
		return findBitmap(notification.contentView.apply(context, new FrameLayout(context)));
	}

	/**
	 * Depth-first: the first ImageView showing a BitmapDrawable, else null.
	 */
	private static Bitmap findBitmap(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)
			return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Bitmap bitmap = findBitmap(((ViewGroup) view).getChildAt(i));
				if (bitmap != null)
					return bitmap;
			}
		}
		return null;
	}
}
