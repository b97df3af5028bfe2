/*
 * These tests drive the travel-time tab under Robolectric. start gives the app's start with an
 * empty history, a fix near 五堵 on N1, then tab 3. open taps a start or end box and a road icon in
 * the dialog and returns the dialog's interchange list. choose taps the named interchange and then
 * Done, and pick does both. rows and AppHost.texts flatten rows into strings so that whole lists
 * are compared at once. After a search the tests read the static AppState.routeHistory and
 * pendingTravelTime.
 */
package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.traveltime.TravelTimeRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AppHost;

/** Tab 3: routes and travel times between two interchanges, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TravelTimeActivityTest {
	private final AppHost host = new AppHost();
	/**
	 * This is set by start, or after deliver from the current activity.
	 */
	private TravelTimeActivity tab;

	/** The app's start (an empty history), a GPS fix at 五堵 on N1, then tab 3. */
	private void start() {
		host.startToTabs();
		// The fix is near 五堵, which the interchange list then marks with the car.
		host.gpsFix(25.0840, 121.6840, 230, 25);
		tab = (TravelTimeActivity) host.openTab(3);
	}

	/** Taps the start or end box, then the road's icon (0 N1, 1 N3) in the dialog: its interchanges. */
	private ListView open(int box, int road) {
		tab.findViewById(box).performClick();
		AppHost.idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.freeWayIconScroll)).getChildAt(0)).getChildAt(road).performClick();
		return (ListView) dialog.findViewById(R.id.nodeList);
	}

	/** Taps the interchange in the dialog's list, then "Done". */
	private void choose(ListView nodes, String name) {
		// Each item is compared by its RouteNode description, and every match is clicked. If none
		// matches, as with "none", only Done is tapped and the box keeps its value.
		for (int i = 0; i < nodes.getCount(); i++)
			if (((RouteNode) nodes.getItemAtPosition(i)).getDescription().equals(name))
				nodes.performItemClick(row(nodes, i), i, i);
		// Done is found from the list's root view, that is, within the dialog's own window.
		nodes.getRootView().findViewById(R.id.done).performClick();
	}

	private void pick(int box, int road, String name) {
		choose(open(box, road), name);
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
		// Advancing 500 ms lets a search or reload finish before the test reads the tab.
		AppHost.idle(500);
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/** The text of the message bar, or null while it is hidden. */
	private String message() {
		View bar = tab.findViewById(R.id.msg_bar);
		return bar.isShown() ? ((TextView) bar.findViewById(R.id.msg)).getText().toString() : null;
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new row on each call, so rows off screen
		// can be read and clicked too.
		return list.getAdapter().getView(i, null, list);
	}

	/** The texts of a list's rows, " | " between rows. */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			rows.append(i > 0 ? " | " : "").append(AppHost.texts(row(list, i), " "));
		return rows.toString();
	}

	@Test
	public void searchListsTheRoutesFastestFirstWithTheirSteps() {
		start();
		ListView nodes = open(R.id.startIC, 0);
		for (int i = 0; i < nodes.getCount(); i++) // the car marks the interchange nearest the fix
			assertEquals(AppHost.texts(row(nodes, i), " ").equals("五堵"), row(nodes, i).findViewById(R.id.car).getVisibility() == View.VISIBLE);
		choose(nodes, "汐止");
		pick(R.id.endIC, 1, "基金");
		assertEquals("1 汐止", AppHost.texts(tab.findViewById(R.id.start), " "));
		assertEquals("3 基金", AppHost.texts(tab.findViewById(R.id.end), " "));
		choose(open(R.id.startIC, 1), "none"); // another road's icon, no interchange, "Done": the start stays
		assertEquals("1 汐止", AppHost.texts(tab.findViewById(R.id.start), " "));
		click(R.id.search);
		assertEquals("汐止→基金", text(R.id.icTitle));
		assertTrue(text(R.id.captionUpdateDate).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// via 大華系統-F62-瑪東系統: 115 + 90 + 185 + 120 s at the server's speeds; via 汐止系統: 165 + 320 + 120 s
		ListView paths = (ListView) tab.findViewById(R.id.pathlist), steps = (ListView) tab.findViewById(R.id.roadlist);
		// 510 s is 8.5 min, shown as 9, and 605 s is about 10.1 min, shown as 10: the minutes are
		// rounded to a whole number.
		assertEquals("11.6 公里 約9 分鐘 | 13.2 公里 約10 分鐘", rows(paths));
		assertEquals("約9分鐘", text(R.id.curTravelTime));
		// The steps run from the end, 基金, back to the start, 汐止, each with its km, minutes and
		// speed.
		assertEquals("3 基金 0.0km 2min 90 | 3 瑪東系統 3.0km 3min 70 | 62 大華系統 5.9km 3min 88 | 1 汐止 10.9km", rows(steps));

		// Choosing the second route switches the steps and the time to it, and the steps start in
		// the compact state.
		row(paths, 1).findViewById(R.id.item).performClick();
		assertEquals("約10分鐘", text(R.id.curTravelTime));
		assertEquals("(精簡)", text(R.id.icExpandState));
		assertEquals("3 基金 0.0km 7min 90 | 3 汐止系統 11.0km 3min 48 | 1 汐止 10.9km", rows(steps));
		row(steps, 1).performClick(); // a step's tap shows every step, with a buzz
		assertEquals("(完整)", text(R.id.icExpandState));
		// The shadow vibrator records the length of the last buzz, 20 ms.
		assertEquals(20, shadowOf((Vibrator) tab.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		View slow = row(steps, 2);
		// The full state adds the 瑪東系統 step that the compact state leaves out.
		assertEquals("3 基金 0.0km 2min 90 | 瑪東系統 3.0km 5min 90 | 3 汐止系統 11.0km 3min 48 | 1 汐止 10.9km", rows(steps));
		assertEquals(R.drawable.speed_orange_right, shadowOf(slow.findViewById(R.id.speedRight).getBackground()).getCreatedFromResId());

		slow.findViewById(R.id.eventRight).performClick(); // the event ahead goes to tab 5
		assertEquals("內側車道事故，請減速慢行", AppState.currentEvent.getEvent().getName());
		AppHost.idle(100);
		assertTrue(host.controller.get().getCurrentActivity() instanceof TrafficEventActivity);
	}

	@Test
	public void noEndTheSameInterchangeAndNoRouteAreSaid() {
		start();
		click(R.id.search);
		// Searching with neither box set gives this message before any request.
		assertEquals("尚未選擇起點與終點交流道!", message());
		pick(R.id.startIC, 0, "汐止系統");
		pick(R.id.endIC, 0, "汐止系統");
		click(R.id.search);
		// Picking the same interchange as start and end is refused before the search.
		assertEquals("起點與終點交流道相同!", message());
		pick(R.id.endIC, 1, "汐止系統"); // the same junction on N3: no route
		click(R.id.search);
		assertEquals("無法計算路徑!\n請重新選取起訖交流道", message());
		// The clock passes before back is tapped, so the next message read is the history's own.
		AppHost.idle(2000);
		click(R.id.back);
		click(R.id.history); // and it is not kept
		assertEquals("無歷史紀錄!", message());
	}

	@Test
	public void historyKeepsTheTenNewestAndAPickUpdateAndSwapSearchAgain() {
		start();
		pick(R.id.startIC, 0, "汐止");
		// There are eleven ends: the first nine are on N1 (icon 0) and the last two on N3 (icon
		// 1).
		String[] ends = {"基隆", "八堵", "大華系統", "五堵", "汐止系統", "東湖", "內湖", "圓山", "台北", "基金", "瑪東系統"};
		for (int i = 0; i < ends.length; i++) {
			pick(R.id.endIC, i < 9 ? 0 : 1, ends[i]);
			tab.findViewById(R.id.search).performClick();
			tab.findViewById(R.id.back).performClick();
		}
		click(R.id.history);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.historyList);
		// The history is newest first, so row 0 is 瑪東系統 (the 11th search) and row 9 is 八堵 (the
		// 2nd).
		assertEquals(10, list.getCount()); // 基隆, the oldest, is gone
		assertEquals("1. 1 汐止 3 瑪東\n系統", AppHost.texts(row(list, 0), " "));
		assertEquals("10. 1 汐止 1 八堵", AppHost.texts(row(list, 9), " "));
		// Row 8 is the 3rd search, 大華系統, and picking it searches that pair again.
		list.performItemClick(row(list, 8), 8, 8);
		AppHost.idle(500);
		assertEquals("汐止→大華系統", text(R.id.icTitle));
		assertEquals("5.0 公里 約3 分鐘", AppHost.texts(row((ListView) tab.findViewById(R.id.pathlist), 0), " "));
		// Searching a pair from the history moves that pair to the front of routeHistory.
		assertEquals("大華系統", AppState.routeHistory.get(0).getEnd().getLocation().getDescription());

		tab.findViewById(R.id.update).performClick();
		// The progress bar is checked before any idling, while the reload is still running.
		assertTrue(tab.findViewById(R.id.progress_bar).isShown());
		AppHost.idle(500);
		assertEquals("5.0 公里 約3 分鐘", AppHost.texts(row((ListView) tab.findViewById(R.id.pathlist), 0), " "));
		// Swapping start and end searches the reversed pair at once.
		click(R.id.nodeChange);
		assertEquals("大華系統→汐止", text(R.id.icTitle));
		assertEquals("1 汐止 10.9km 3min 95 | 1 大華系統 5.9km", rows((ListView) tab.findViewById(R.id.roadlist)));
		assertEquals("汐止", AppState.routeHistory.get(0).getStart().getLocation().getDescription());
	}

	@Test
	public void aPairFromTheWidgetIsSearchedOnArrival() {
		host.startToTabs();
		// Its last two numbers give the pair 五堵→汐止 checked below. With 109 for both, the next
		// record names the same interchange twice.
		deliver(new TravelTimeRecord(7, "N1", (byte) 1, 81, 109));
		tab = (TravelTimeActivity) host.controller.get().getCurrentActivity();
		assertEquals("五堵→汐止", text(R.id.icTitle));
		assertEquals("2.8 公里 約2 分鐘", AppHost.texts(row((ListView) tab.findViewById(R.id.pathlist), 0), " "));
		assertEquals("汐止", AppState.routeHistory.get(0).getEnd().getLocation().getDescription());
		// The handed-over pair is cleared once it has been searched.
		assertNull(AppState.pendingTravelTime);

		deliver(new TravelTimeRecord(7, "N1", (byte) 1, 109, 109));
		assertEquals("起點與終點交流道相同!", message());
		// A refused pair leaves the tab on its first page with the message.
		assertTrue(tab.findViewById(R.id.page1).isShown());
	}

	/** The widget's tap. */
	private void deliver(TravelTimeRecord record) {
		// The record is handed over as text under the "TravelTime" extra, as the widget's tap
		// delivers it.
		host.arrive(new Intent().putExtra("TravelTime", record.toString()));
	}
}
