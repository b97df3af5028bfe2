package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.adapter.CameraItem;
import com.lantelix.android.itsgood.adapter.CameraTag;
import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RouteNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.AppHost;

/** Tab 4: the camera nodes nearest the last known position, and a pick handed over to tab 1. */
@RunWith(RobolectricTestRunner.class)
public class NearNodeActivityTest {
	private final AppHost host = new AppHost();

	private NearNodeActivity tab;

	/** Opens tab 4 after a GPS fix on N1 between 五堵 and 汐止. */
	private ListView listNearN1() {
		host.startToTabs();
		host.gpsFix(25.0770, 121.6750, 230, 25);
		tab = (NearNodeActivity) host.openTab(4);
		return (ListView) tab.findViewById(R.id.interchangeList);
	}

	private static float metresTo(CameraItem item, double lat, double lon) {
		float[] metres = new float[1];
		Location.distanceBetween(lat, lon, item.getNode().getLocation().getLatitude(),
				item.getNode().getLocation().getLongitude(), metres);
		return metres[0];
	}

	@Test
	public void listsTheNearestCameraNodesFirstAndReloads() {
		ListView list = listNearN1();
		// every camera node of the road data while they are fifteen or fewer (the data holds 8)
		int cameras = 0;
		for (Road road : host.app.getRoadDatabase().getRoads())
			for (RouteNode node : road.getForwardSegment().getNodes())
				if (node.getFlags() == 1)
					cameras++;
		assertEquals(Math.min(15, cameras), list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			CameraItem item = (CameraItem) list.getItemAtPosition(i);
			assertEquals(1, item.getNode().getFlags());
			if (i > 0)
				assertTrue(metresTo((CameraItem) list.getItemAtPosition(i - 1), 25.0770, 121.6750) <= metresTo(item, 25.0770, 121.6750));
		}
		// the row: the road's icon with its number, the node's name
		View row = list.getChildAt(0);
		assertEquals("1", ((TextView) row.findViewById(R.id.freeWayIcon)).getText().toString());
		assertEquals("五堵", ((TextView) row.findViewById(R.id.icName)).getText().toString());
		// the ad strip at the top shows the ads
		ViewGroup strip = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.dotad)).getChildAt(0);
		assertTrue(strip.getChildCount() > 0);

		// the car moves to 木柵 on N3; the update button lists from there
		host.gpsFix(25.0000, 121.5750, 180, 25);
		tab.findViewById(R.id.update_title).performClick();
		AppHost.idle(300);
		assertEquals("木柵", ((CameraItem) list.getItemAtPosition(0)).getNode().getDescription());
	}

	@Test
	public void withoutAPositionSaysSo() {
		host.startToTabs();
		View tab = host.openTab(4).getWindow().getDecorView();
		assertTrue(tab.findViewById(R.id.msg_bar).isShown());
		TextView msg = (TextView) tab.findViewById(R.id.msg_bar).findViewById(R.id.msg);
		assertTrue(msg.getText().toString().startsWith("找不到目前位置經緯度!"));
		assertEquals(0, ((ListView) tab.findViewById(R.id.interchangeList)).getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the window is in touch mode, as after a finger's tap
	public void aTapOpensTab1AtThatRow() {
		ListView list = listNearN1();
		CameraItem picked = (CameraItem) list.getItemAtPosition(1);
		assertEquals("新台五路", picked.getNode().getDescription());
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHost.idle(300);
		RealTimeTrafficActivity traffic = (RealTimeTrafficActivity) host.controller.get().getCurrentActivity();
		ListView rows = (ListView) traffic.findViewById(R.id.roadList);
		CameraTag row = (CameraTag) rows.getItemAtPosition(picked.getIndex());
		assertEquals("N3", row.getRoadId());
		assertEquals(picked.getNode(), row.getNode());
		assertTrue(rows.isInTouchMode());
		// tab 1 puts the row above the picked one at the top, so that the picked row shows
		assertEquals(picked.getIndex() - 1, rows.getFirstVisiblePosition());
		assertTrue(rows.getLastVisiblePosition() >= picked.getIndex());
	}
}
