/*
 * These tests drive the events tab under Robolectric against StubServer. openEvents opens tab 5
 * and passes it to loaded, which waits while the progress bar shows, so lists are read only after
 * a load ends. Two static StubServer flags switch the server to an empty event table and a
 * compressed feed. freshStart clears both after each test. page reads the HTML last loaded into
 * the event WebView through its Robolectric shadow, and text takes an Activity or a View as the
 * parent to search.
 */
package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.AppHost;
import stubserver.StubServer;

/** Tab 5: the server's event table, an event's page, the public feed when the table is empty, events handed over. */
@RunWith(RobolectricTestRunner.class)
public class TrafficEventActivityTest {
	/**
	 * JUnit creates a new instance for each test, so each test starts its own app.
	 */
	private final AppHost host = new AppHost();

	/** The server's own event table and plain feed again after a test that changed them. */
	@After
	public void freshStart() {
		// Both flags are static, so without this reset a test that sets them would change the
		// server for the tests after it.
		StubServer.emptyEventTable = false;
		StubServer.gzipFeed = false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the window is in touch mode, as after a finger's tap
	public void listsTheServersEventsAndAnEventsPageHasPreviousNextAndGoToTraffic() {
		host.startToTabs();
		Activity tab = openEvents();
		ListView list = tab.findViewById(R.id.eventList);
		// the server's table: N1S 12.4, N1N 27.0, N3S 14.2, F62W 8.0 (stubs/server/data.txt)
		assertEquals(4, list.getAdapter().getCount());
		// Row 0 is the N1S event at 12.4 km, the first in the server's table.
		assertEquals("內側車道事故，請減速慢行", text(list.getChildAt(0), R.id.evenTitle));
		// Clicking the item at position 1 opens the detail page (page2) on the second event, N1N.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(tab.findViewById(R.id.page2).isShown());
		assertTrue(page(tab).contains("外側車道施工"));
		assertEquals("1", text(tab, R.id.freeWayIcon));
		tab.findViewById(R.id.backEvent).performClick();
		assertTrue(page(tab).contains("內側車道事故"));
		// On the first event there is no previous one, so the back-event button is hidden.
		assertFalse(tab.findViewById(R.id.backEvent).isShown());
		tab.findViewById(R.id.nextEvent).performClick();
		tab.findViewById(R.id.nextEvent).performClick();
		// Three taps of next from the first event reach the fourth and last event, after which
		// next is hidden.
		tab.findViewById(R.id.nextEvent).performClick();
		assertTrue(page(tab).contains("路面散落物"));
		assertFalse(tab.findViewById(R.id.nextEvent).isShown());
		// The back button leaves the detail page and shows the event list again.
		tab.findViewById(R.id.back).performClick();
		assertTrue(list.isShown());

		// N1S at 12.4 km: tab 1 opens on N1 at 汐止系統 (13.1 km, row 4 from 台北), one row above it first
		list.performItemClick(list.getChildAt(0), 0, 0);
		tab.findViewById(R.id.gotraffic).performClick();
		Activity traffic = loaded(host.controller.get().getCurrentActivity());
		assertTrue(traffic instanceof RealTimeTrafficActivity);
		assertEquals("1", text(traffic.findViewById(R.id.page1), R.id.freeWayIcon));
		ListView rows = traffic.findViewById(R.id.roadList);
		// This confirms the touch mode the test's GraphicsMode annotation is there to give, so the
		// scroll position is checked in that state.
		assertTrue(rows.isInTouchMode());
		// 汐止系統 is row 4, counting 台北 as row 0, and the list opens one row above it, so the first
		// visible position is 4 − 1 = 3.
		assertEquals(3, rows.getFirstVisiblePosition());
	}

	@Test
	public void anEmptyTableFallsBackToThePublicFeedByRegion() {
		// The server answers with an empty event table, so the tab must fall back to the public
		// feed.
		StubServer.emptyEventTable = true;
		StubServer.gzipFeed = true; // the feed comes compressed, as the app asks
		host.startToTabs();
		Activity tab = openEvents();
		// The fallback view appears with the north region selected first.
		assertTrue(tab.findViewById(R.id.page1_pbs).isShown());
		assertTrue(tab.findViewById(R.id.northPBS).isSelected());
		assertTrue(tab.findViewById(R.id.captionUpdateDate).isShown());
		ListView list = tab.findViewById(R.id.eventListPBS);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("國道1號 北向23Km", text(list.getChildAt(0), R.id.eventLocation));
		// The expected date is that of 1,800,000 ms (30 min) before now, formatted yyyy-MM-dd, and
		// the row's date must begin with it.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 1800000));
		assertTrue(text(list.getChildAt(0), R.id.eventDate).startsWith(today));
		int[] areas = {R.id.centerPBS, R.id.southPBS, R.id.eastPBS};
		String[] places = {"台3線 南向150至152Km", "台17線 北向220Km", "台9線 雙向120至125Km"};
		for (int i = 0; i < areas.length; i++) {
			// Each region tap refills the same list, and each region then shows exactly one event.
			tab.findViewById(areas[i]).performClick();
			AppHost.idle(100);
			// the east's event of 800 hours ago is past the app's 30 days
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(places[i], text(list.getChildAt(0), R.id.eventLocation));
		}
	}

	@Test
	public void anEventHandedOverByTab1OpensItsPage() {
		host.startToTabs();
		openEvents();
		// The events tab was loaded first, and tab 1 is also awaited through its own progress bar
		// before its rows are read.
		Activity traffic = loaded(host.openTab(1));
		ListView rows = traffic.findViewById(R.id.roadList);
		// the row of N1S's event at 12.4 km, as the list shows it when scrolled there
		View event = null;
		// getView builds every row from the adapter, including rows off screen. The loop stops at
		// the first left event view that has a tag, which is the marker of an event.
		for (int i = 0; event == null && i < rows.getCount(); i++) {
			View left = rows.getAdapter().getView(i, null, rows).findViewById(R.id.eventLeft);
			if (left.getTag() != null)
				event = left;
		}
		assertNotNull(event);
		// The tap hands the event over, so opening tab 5 shows its page instead of the list.
		event.performClick();
		Activity tab = openEvents();
		assertTrue(tab.findViewById(R.id.page2).isShown());
		assertTrue(page(tab).contains("內側車道事故"));
	}

	@Test
	public void withoutNetworkTheLoadEndsInItsMessageAndUpdateReloads() {
		host.startToTabs();
		ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so the test can restore it later.
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		Activity tab = openEvents();
		assertTrue(tab.findViewById(R.id.msg_bar).isShown());
		// With no active network, the load ends in the message bar instead of a list.
		assertEquals("網路連線失敗!\n沒有網路", text(tab.findViewById(R.id.msg_bar), R.id.msg));
		shadowOf(network).setActiveNetworkInfo(connected);
		// Tapping update_title reloads, now with the network back, and the four server events
		// appear.
		tab.findViewById(R.id.update_title).performClick();
		loaded(tab);
		assertFalse(tab.findViewById(R.id.msg_bar).isShown());
		assertEquals(4, ((ListView) tab.findViewById(R.id.eventList)).getAdapter().getCount());
	}

	private Activity openEvents() {
		return loaded(host.openTab(5));
	}

	/** Waits while the tab's progress bar shows. */
	private static Activity loaded(Activity tab) {
		// This waits at most 40 steps of 250 ms, 10 s of clock time. If the bar still shows after
		// that, the tab is returned anyway, so a stuck load fails in a later assertion.
		for (int i = 0; i < 40 && tab.findViewById(R.id.progress_bar).isShown(); i++)
			AppHost.idle(250);
		return tab;
	}

	private static String page(Activity tab) {
		// This returns the data of the latest loadDataWithBaseURL call on the event WebView.
		return shadowOf((WebView) tab.findViewById(R.id.eventText)).getLastLoadDataWithBaseURL().data;
	}

	private static String text(Object parent, int id) {
		// Activity and View each have findViewById but share no type that declares it, so the
		// parent's class picks which one is called.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
