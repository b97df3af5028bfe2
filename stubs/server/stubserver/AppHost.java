// The host's part of a start under Robolectric (the stand-in for a phone's launcher and system):
// it points the app at the replacement server, grants the location permission as a user would,
// launches MainActivity, moves the clock and taps through the screens. It creates none of the
// app's classes itself; MyApplication comes from the manifest.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.util.NetworkApi;
import com.lantelix.itsgood.MainActivity;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class AppHost {

	public final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	public ActivityController<MainActivity> controller;

	/** Points the app at the server, grants the location permission and opens MainActivity: the welcome screen. */
	public MainActivity start() {
		freshProcess();
		StubServer.start();
		app.rcMetadataUrl = StubServer.urlFor(app.rcMetadataUrl);
		app.roadCamPathUrl = StubServer.urlFor(app.roadCamPathUrl);
		StubServer.pointApp(app, app.dynaResUrl);
		// MainActivity loads the settings 100 ms after it starts, but its first tab fetches live data
		// as soon as it is laid out: the settings are loaded once first, so that no call leaves this machine.
		app.loadConfig();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(200);
		return controller.get();
	}

	/**
	 * Robolectric keeps the app's classes loaded from one test to the next, where a phone starts a
	 * new process: what the app keeps in static fields (live-data caches, hand-overs, history)
	 * begins afresh.
	 */
	public static void freshProcess() {
		ReflectionHelpers.setStaticField(NetworkApi.class, "lastRoadKey", null);
		ReflectionHelpers.setStaticField(NetworkApi.class, "lastRouteTime", 0L);
		ReflectionHelpers.setStaticField(NetworkApi.class, "lastEventTime", 0L);
		ReflectionHelpers.<Map<?, ?>>getField(NetworkApi.getInstance(), "cachedRoadTimes").clear();
		AppState.initialized = false;
		AppState.selectedRoadIndex = 0;
		AppState.infoView = null;
		AppState.cmsOn = true;
		AppState.currentSegment = null;
		AppState.currentEvent = null;
		AppState.pendingTravelTime = null;
		AppState.routeHistory.clear();
	}

	/** Waits out the welcome screen: the terms show. */
	public void passWelcome() {
		idle(app.getResources().getInteger(R.integer.welcomeTimeOut));
	}

	/** Taps "agree" on the terms: the tab bar shows. */
	public void agree() {
		controller.get().findViewById(R.id.agree).performClick();
		idle(100);
	}

	/** Starts the app and goes through the welcome screen and the terms to the tabs. */
	public MainActivity startToTabs() {
		start();
		passWelcome();
		agree();
		return controller.get();
	}

	/** Taps the tab bar's item tab1..tab6 and returns the tab's activity. */
	public Activity openTab(int number) {
		int[] ids = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab6};
		controller.get().findViewById(ids[number - 1]).performClick();
		idle(100);
		return controller.get().getCurrentActivity();
	}

	/**
	 * An intent another app (the widget, RoadCam) sends MainActivity, which is single-task: the
	 * app goes to the back, gets the new intent and comes to the front again.
	 */
	public void arrive(Intent intent) {
		controller.pause().stop().newIntent(intent.setClass(app, MainActivity.class)).restart().resume();
		idle(500);
	}

	/** A GPS fix as the device's location manager delivers it. */
	public void gpsFix(double lat, double lon, float bearing, float speedMs) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setBearing(bearing);
		fix.setSpeed(speedMs);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		idle(100);
	}

	/**
	 * Sets the clock to the real time. Under Robolectric the app's own System.currentTimeMillis reads
	 * the machine's clock, which idle does not move; a test class run with
	 * {@code @Config(instrumentedPackages = "com.lantelix.")} has the app read this clock instead,
	 * and calls this first, so that the app's wall clock starts at today and idle moves it.
	 */
	public static void clockFromNow() {
		SystemClock.setCurrentTimeMillis(new Date().getTime());
	}

	/** Moves the clock, runs what is due, and gives the app's worker threads time to answer. */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The non-empty texts of the visible TextViews in a view, in layout order. */
	public static String texts(View view, String between) {
		StringBuilder texts = new StringBuilder();
		collect(view, texts, between);
		return texts.length() == 0 ? "" : texts.substring(between.length());
	}

	private static void collect(View view, StringBuilder texts, String between) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(between).append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts, between);
	}

	/** Draws the whole window into target/<name>.png. */
	public void screenshot(String name) throws IOException {
		View root = controller.get().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
