package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.adapter.EventListAdapter;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.its.gis.mapdata.MapLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AppHost;

/**
 * Tab 2 from the app's start, driven by GPS fixes on N1 heading south (南下) between 五堵 (8.1 km) and
 * 汐止 (10.9 km) and on to 汐止系統 (13.1 km); speeds, limits, events and signs from stubs/server/data.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMETest {
	private final AppHost host = new AppHost();
	private Activity screen;

	private void openTab2() {
		host.startToTabs();
		screen = host.openTab(2);
	}

	/** A fix at km on N1 south, on the line 五堵..汐止 or 汐止..汐止系統 of stubs/data/points.csv, at 90 km/h. */
	private void fixAt(double km) {
		double[] a = km < 10.9 ? new double[] {8.1, 25.0850, 121.6850, 10.9, 25.0690, 121.6650, 229}
				: new double[] {10.9, 25.0690, 121.6650, 13.1, 25.0620, 121.6450, 249};
		double t = (km - a[0]) / (a[3] - a[0]);
		host.gpsFix(a[1] + t * (a[4] - a[1]), a[2] + t * (a[5] - a[2]), (float) a[6], 25);
		AppHost.idle(1000);
	}

	private String text(int id) {
		View view = screen.findViewById(id);
		return view.isShown() ? ((TextView) view).getText().toString() : "";
	}

	private String message() {
		View bar = screen.findViewById(R.id.msg_bar);
		return bar.isShown() ? ((TextView) bar.findViewById(R.id.msg)).getText().toString() : "";
	}

	/** The rows: node name and minutes, from the top (farthest) down to the next node. */
	private List<String> rows() {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.roadlist)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			rows.add(((TextView) row.findViewById(R.id.icName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.speedRight)).getText());
		}
		return rows;
	}

	@Test
	public void locatedScreenListsTheNodesAheadAndMovesOnWithTheCar() {
		openTab2();
		fixAt(9.0);
		fixAt(9.5);
		assertEquals("1", text(R.id.freeWayIcon));
		assertEquals("9.5", text(R.id.roadMiles));
		assertEquals("90", text(R.id.liveSpeed));
		assertEquals("100", text(R.id.limitSpeed));
		// minutes from the car: half of 五堵..汐止 at 95 km/h, then 2.2 km at 48, 2.7, 2.7, 7.4, 2.5 km at 78
		assertEquals(Arrays.asList("台北 15min", "圓山 14min", "內湖 8min", "東湖 6min", "汐止系統 4min", "汐止 1min"), rows());
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.roadlist)).getAdapter();
		View slow = adapter.getView(4, null, null).findViewById(R.id.speedRight);
		assertEquals(R.drawable.speed_orange_right, shadowOf(slow.getBackground()).getCreatedFromResId());

		fixAt(11.2);
		assertEquals("11.2", text(R.id.roadMiles));
		assertEquals(Arrays.asList("台北 14min", "圓山 12min", "內湖 7min", "東湖 4min", "汐止系統 2min"), rows());

		// the accident at 12.4 km lies before 汐止系統: its flag opens tab 5 on it
		View flag = adapter.getView(4, null, null).findViewById(R.id.eventRight);
		assertNull(adapter.getView(3, null, null).findViewById(R.id.eventRight).getTag());
		MapLabel event = (MapLabel) flag.getTag();
		assertEquals(12.4f, event.getWeight(), 0.001f);
		flag.performClick();
		AppHost.idle(500);
		Activity events = host.controller.get().getCurrentActivity();
		assertEquals("TrafficEventActivity", events.getClass().getSimpleName());
		EventListAdapter list = (EventListAdapter) ((ListView) events.findViewById(R.id.eventList)).getAdapter();
		assertEquals("內側車道事故，請減速慢行", list.getEvent(list.getSelectedIndex()).getName());
	}

	@Test
	public void offRoadFixAndGpsOffShowTheirMessages() {
		openTab2();
		fixAt(9.0);
		host.gpsFix(25.0300, 121.7300, 229, 25);
		AppHost.idle(500);
		assertEquals("目前不在任何高快速路上\n\t\t--GPS定位中...--", message());
		assertEquals("", text(R.id.roadMiles));
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppHost.idle(100);
		assertEquals("GPS功能未被啟用!", message());
	}

	@Test
	public void signAheadIsSpokenTwiceWithTheToggleOnAndNotWithItOff() throws Exception {
		// the clips play from the app's raw resources: a data source is named by its offset in them
		List<DataSource> played = new ArrayList<DataSource>();
		List<Long> times = new ArrayList<Long>();
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			synchronized (played) {
				played.add(source);
				times.add(SystemClock.uptimeMillis());
			}
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		// the sign at 9.5 km on N1 south in data.txt
		List<DataSource> sign = new ArrayList<DataSource>();
		for (String clip : "a01,d05,z12".split(","))
			try (AssetFileDescriptor fd = host.app.getResources().openRawResourceFd(AppResources.ResourceIds.class.getField(clip).getInt(null))) {
				sign.add(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
			}

		AppState.cmsOn = true; // the toggle's first state
		openTab2();
		fixAt(8.5);
		View toggle = screen.findViewById(R.id.cms);
		toggle.performClick();
		assertFalse(toggle.isSelected());
		fixAt(9.0);
		listen(3000);
		assertEquals(0, played.size());

		toggle.performClick();
		fixAt(9.2);
		listen(4000);
		List<DataSource> twice = new ArrayList<DataSource>(sign);
		twice.addAll(sign);
		assertEquals(twice, played);
		assertTrue(times.toString(), times.get(3) - times.get(2) >= 1000);

		// switched off between the two plays, the second does not come
		toggle.performClick();
		toggle.performClick();
		fixAt(9.3);
		for (int i = 0; i < 20 && played.size() < 9; i++)
			listen(100);
		listen(400);
		toggle.performClick();
		listen(3000);
		assertEquals(9, played.size());
		// switched off while its second clip plays, it stops
		toggle.performClick();
		fixAt(9.4);
		toggle.performClick();
		listen(3000);
		assertEquals(12, played.size());
	}

	/** Lets the clock run in steps of 100 ms while the clips play. */
	private static void listen(int ms) {
		for (int t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
