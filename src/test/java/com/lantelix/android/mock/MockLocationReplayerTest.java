package com.lantelix.android.mock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.adapter.RoadSection;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import stubserver.AppHost;
import stubserver.TestProviders;

/**
 * The demo replay of a recorded track (MyApplication's mock location setting): the track file
 * src/test/resources/roadquk/2011.11.28-20.51.43.data holds six fixes 20 s and 500 m apart on N1
 * south, from 9.0 to 11.5 km (positions from stubs/data/points.csv), as MockLocationReplayer reads
 * them: start and fix time (ms), a flag, lat, lon, speed m/s, bearing, accuracy m; two zero times end it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class MockLocationReplayerTest {

	@Test
	public void replaysTheTrackInOrderAndTab2FollowsIt() throws Exception {
		Field demo = MyApplication.class.getDeclaredField("useMockLocation");
		demo.setAccessible(true);
		demo.set(null, true);
		try {
			AppHost host = new AppHost();
			host.startToTabs();
			Activity screen = host.openTab(2);
			// the track is put where the app looks for it; leaving the app and coming back starts its replay
			File track = new File(Environment.getExternalStorageDirectory(), "roadquk/2011.11.28-20.51.43.data");
			track.getParentFile().mkdirs();
			Files.copy(getClass().getResourceAsStream("/roadquk/" + track.getName()), track.toPath());
			host.controller.pause().resume();
			TestProviders provider = Shadow.extract(host.app.getSystemService(Context.LOCATION_SERVICE));
			for (int i = 0; i < 10 && provider.delivered.size() < 6; i++)
				AppHost.idle(1000);
			AppHost.idle(1000);

			try (DataInputStream in = new DataInputStream(Files.newInputStream(track.toPath()))) {
				for (Location fix : provider.delivered) {
					in.skipBytes(17);
					assertEquals(in.readFloat() + "," + in.readFloat(), (float) fix.getLatitude() + "," + (float) fix.getLongitude());
					in.skipBytes(12);
				}
				assertEquals(0L, in.readLong());
			}
			assertEquals("11.5", ((TextView) screen.findViewById(R.id.roadMiles)).getText().toString());
			ListView list = (ListView) screen.findViewById(R.id.roadlist);
			// 汐止 (10.9 km) is passed: the next node is 汐止系統
			RoadSection next = (RoadSection) list.getAdapter().getItem(list.getCount() - 1);
			assertEquals("汐止系統", next.getStation().getDescription());
		} finally {
			demo.set(null, false);
		}
	}
}
