/*
 * These tests drive the live traffic tab under Robolectric through AppHost. AppHost starts the app
 * to its tabs, opens tabs, feeds GPS fixes and lets the clock run, while StubServer answers the
 * app's requests. Most tests call openRoad, which taps one icon in the road strip and waits for
 * the road to load. They then find rows by node name with row and read views with text. message
 * returns null while the message bar is hidden, so asserting a text also proves the bar is shown.
 */
package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppHost;
import stubserver.StubServer;

/** Tab 1: a road's nodes with both directions' live traffic, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTrafficTest {
	/**
	 * JUnit creates a new test instance for each test method, so each test drives its own AppHost.
	 */
	private final AppHost host = new AppHost();

	@After
	public void serverAnswersAgain() {
		// failStatus is static and outlives the test that set it, so it is set back to 0, the
		// value every other test runs with.
		StubServer.failStatus = 0;
	}

	/** Opens tab 1 and taps road number position of the strip (0 N1, 1 N3, 2 F62). */
	private Activity openRoad(int position) {
		// The order matters: the tab must be open before pick looks up the strip inside it.
		host.startToTabs();
		Activity tab = host.openTab(1);
		pick(tab, position);
		return tab;
	}

	private static void pick(Activity tab, int position) {
		// The strip is the first child of the freeWayIconScroll container, and its children are
		// the road icons in strip order, so position indexes them directly.
		ViewGroup strip = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.freeWayIconScroll)).getChildAt(0);
		strip.getChildAt(position).performClick();
		// Advancing 500 ms lets the road's load and the list fill finish before callers read rows.
		AppHost.idle(500);
	}

	/** The row on screen that shows the node of that name, or null. */
	private static View row(Activity tab, String name) {
		ListView list = tab.findViewById(R.id.roadList);
		// getChildCount counts only the rows laid out on screen, not the adapter's items. A node
		// scrolled out of view therefore gives null, and a test that needs a far row scrolls to it
		// first.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.icName)))
				return row;
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String message(Activity tab) {
		View bar = tab.findViewById(R.id.msg_bar);
		return bar.isShown() ? text(bar, R.id.msg) : null;
	}

	@Test
	public void pickedRoadShowsBothDirectionsPerNode() {
		Activity tab = openRoad(1);
		ListView list = tab.findViewById(R.id.roadList);
		// The adapter has one row for each segment the app holds for N3, so matching the counts
		// shows that no node is dropped.
		assertEquals(host.app.getSegments("N3", false).size(), list.getAdapter().getCount());
		assertEquals("南下", text(tab.getWindow().getDecorView(), R.id.forwardText));
		assertEquals("北上", text(tab.getWindow().getDecorView(), R.id.reverseText));
		// The caption is checked only by its shape (two digits, a slash, two digits, then a time),
		// because the time it shows depends on when the test runs.
		assertTrue(text(tab.getWindow().getDecorView(), R.id.captionUpdateDate).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// data.txt: N3S 92 km/h, 木柵 21.3 -> 新店 25.0 km in 145 s; N3N 85 km/h, 木柵 -> 南港 15.0 km in 267 s
		View mucha = row(tab, "木柵");
		assertEquals("92", text(mucha, R.id.eventLeft));
		// 145 s is 2.4 min and 267 s is 4.45 min, and both are shown as whole minutes: 2min here
		// and 4min on the right.
		assertEquals("2min", text(mucha, R.id.speedLeft));
		// Robolectric's shadow records the resource the background drawable was created from,
		// which shows the colour chosen for 92 km/h.
		assertEquals(R.drawable.speed_green_left, shadowOf(mucha.findViewById(R.id.speedLeft).getBackground()).getCreatedFromResId());
		assertEquals("85", text(mucha, R.id.eventRight));
		assertEquals("4min", text(mucha, R.id.speedRight));
		// the update button reloads into the same list
		tab.findViewById(R.id.update).performClick();
		AppHost.idle(500);
		// The reload refills the same adapter object instead of setting a new one, so the list
		// keeps its adapter.
		assertEquals(list.getAdapter(), ((ListView) tab.findViewById(R.id.roadList)).getAdapter());
		assertEquals("92", text(row(tab, "木柵"), R.id.eventLeft));
		// data.txt: event N3S 14.2 km, on the stretch from 新台五路 12.5 km; its icon opens tab 5 with it
		list.setSelection(3);
		AppHost.idle(100);
		row(tab, "新台五路").findViewById(R.id.eventLeft).performClick();
		// The tap stores the event in AppState.currentEvent before the tab switch, and its weight
		// is the event's km, 14.2.
		assertEquals(14.2f, AppState.currentEvent.getEvent().getWeight(), 0.01f);
		assertTrue(host.controller.get().getCurrentActivity() instanceof TrafficEventActivity);
	}

	@Test
	public void locateOpensTheNearestRowOrSaysWhy() {
		Activity tab = openRoad(0);
		tab.findViewById(R.id.locate).performClick();
		// No fix has been given yet, so locate has no position and shows the message about the
		// missing location.
		assertEquals("找不到目前位置經緯度!\n請開啟網路或GPS定位功能!", message(tab));
		// The clock is advanced between taps so that each later assertion reads the message of the
		// newest tap.
		AppHost.idle(2100);
		host.gpsFix(35.68, 139.69, 0, 0); // Tokyo
		tab.findViewById(R.id.locate).performClick();
		assertEquals("您不在此道路附近!", message(tab));
		AppHost.idle(2100);
		host.gpsFix(25.0690, 121.6650, 230, 20); // 汐止
		tab.findViewById(R.id.locate).performClick();
		AppHost.idle(200);
		// The 汐止 fix lies on N1, so locate opens the row at 汐止, and its camera layout shows.
		assertTrue(row(tab, "汐止").findViewById(R.id.camLayout).isShown());
	}

	@Test
	public void cameraButtonOffersInstallOrStartsRoadCam() {
		Activity tab = openRoad(0);
		View taipei = row(tab, "台北");
		// Tapping a row expands it and shows its camera buttons.
		taipei.performClick();
		AppHost.idle(100);
		// The row is looked up again after the tap and idle, so the assertions and the camera taps
		// act on the row shown after the tap.
		taipei = row(tab, "台北");
		assertTrue(taipei.findViewById(R.id.camLayout).isShown());
		taipei.findViewById(R.id.camLeft).performClick();
		// No RoadCam package is installed yet, so the camera tap shows the install prompt instead
		// of starting anything.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(tab.getString(R.string.install_roadcam_msg), shadowOf(prompt).getMessage());
		prompt.dismiss();

		PackageInfo roadCam = new PackageInfo();
		roadCam.packageName = "com.lantelix.android.roadcam";
		roadCam.versionCode = 19;
		// Robolectric's package manager now reports the package as installed, so the next camera
		// tap starts it instead of prompting.
		shadowOf(host.app.getPackageManager()).installPackage(roadCam);
		// Earlier starts are cleared, so getNextStartedActivity returns the intent sent by this
		// tap.
		shadowOf(host.app).clearNextStartedActivities();
		taipei.findViewById(R.id.camRight).performClick();
		Intent run = shadowOf(host.app).getNextStartedActivity();
		assertEquals("android.intent.action.RUN", run.getAction());
		// The right side shows the reverse direction (北上 in the header), so the right camera on N1
		// sends N1N together with the node's mileage.
		assertEquals("N1N", run.getStringExtra("routeId"));
		assertEquals(28.4f, run.getFloatExtra("mileage", 0), 0.01f);
	}

	@Test
	public void handedOverRoadScrollsToItsRow() {
		host.startToTabs();
		host.gpsFix(25.0770, 121.6750, 230, 25);
		Activity near = host.openTab(4);
		AppHost.idle(500);
		ListView cameras = near.findViewById(R.id.interchangeList);
		// The first nearby camera belongs to N1, and tapping it hands the road over to tab 1.
		cameras.performItemClick(cameras.getChildAt(0), 0, 0); // 五堵, N1
		// left for tab 3 while the road loads, tab 1 loads it again on its return
		host.openTab(3);
		Activity tab = host.openTab(1);
		AppHost.idle(500);
		assertTrue(tab instanceof RealTimeTrafficActivity);
		assertNotNull(row(tab, "五堵"));
		// The list starts at 五堵, so 台北, which is above it on N1, is not laid out.
		assertNull(row(tab, "台北"));
		assertTrue(tab.findViewById(R.id.captionUpdateDate).isShown());

		host.openTab(3);
		// This intent carries extras like those the RoadCam app sends, naming a route and a
		// mileage that tab 1 scrolls to.
		Intent fromRoadCam = new Intent().putExtra("RoadCam", true).putExtra("routeId", "N3N").putExtra("mileage", 12.5f);
		host.arrive(fromRoadCam);
		tab = host.controller.get().getCurrentActivity();
		assertNotNull(row(tab, "新台五路"));
		assertNull(row(tab, "新店"));
	}

	@Test
	public void noNetworkOrServerErrorSaysSo() {
		Activity tab = openRoad(0);
		// From here on, the stub server answers with status 500.
		StubServer.failStatus = 500;
		pick(tab, 2); // F62: no other test loads it, so no answer of the last 30 s is at hand
		assertEquals("連線失敗", message(tab));
		AppHost.idle(2100);
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(ConnectivityManager.class);
		// With no active network, the update tap reports the missing network instead of a failed
		// connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tab.findViewById(R.id.update).performClick();
		AppHost.idle(200);
		assertEquals("沒有網路", message(tab));
	}
}
