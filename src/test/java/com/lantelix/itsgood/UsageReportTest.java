package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.AppHost;
import stubserver.StubServer;
import stubserver.Waits;

/** Usage reports: what the screens count reaches the server a second after the app pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantelix.")
public class UsageReportTest {
	private final AppHost host = new AppHost();

	@Before
	public void clock() {
		AppHost.clockFromNow();
	}

	@After
	public void answerNormally() {
		StubServer.failStatus = 0;
		StubServer.config.clear();
	}

	@Test
	public void pausePostsTheCountsOfTheSession() throws Exception {
		StubServer.config.put("dotAd_counterNo", "12");
		host.startToTabs();
		// arrives from the widget (counter 13), then from RoadCam (15): the live traffic tab loads again (3)
		host.arrive(new Intent().putExtra("TravelTime", "1,N1,0,81,五堵,185,內湖"));
		host.arrive(new Intent().putExtra("RoadCam", true).putExtra("routeId", "N1S").putExtra("mileage", 12.0f));
		// the position tab counts its opening (4) and the seconds on the road (5) when it is left
		host.openTab(2);
		host.gpsFix(25.0585, 121.6390, 237, 25);
		AppHost.idle(5000);
		// the event and ad tabs count their openings (10, 11); an ad tap counts under the ad's
		// category (31, of the 12 that dotAd_counterNo asks for); help (12)
		host.openTab(5);
		host.openTab(6);
		Activity nearby = host.openTab(4);
		AppHost.idle(4500);
		ViewGroup ads = (ViewGroup) ((ViewGroup) nearby.findViewById(R.id.dotad)).getChildAt(0);
		ads.getChildAt(1).performClick();
		nearby.findViewById(R.id.logo).performClick();
		String report = pause();
		for (String count : new String[] {"c3:2,", "c4:1,", "c5:5,", "c10:1,", "c11:1,", "c12:1,", "c13:1,", "c15:1", "c31:1,", "c41:0"})
			assertTrue(count + " in " + report, report.contains(count));
	}

	@Test
	public void countersStayUntilTheServerTakesTheReport() throws Exception {
		host.startToTabs();
		StubServer.failStatus = 500;
		assertTrue(pause().contains("c3:1,"));
		StubServer.failStatus = 0;
		host.controller.resume();
		assertTrue(pause().contains("c3:1,"));
		// the 200 reset them
		host.controller.resume();
		assertTrue(pause().contains("c3:0,"));
	}

	@Test
	public void reportUsdFalseStopsTheReports() throws Exception {
		StubServer.config.put("report_usd", "false");
		host.startToTabs();
		int before = StubServer.reports.size();
		host.controller.pause();
		AppHost.idle(2000);
		assertEquals(before, StubServer.reports.size());
	}

	private String pause() throws InterruptedException {
		int before = StubServer.reports.size();
		host.controller.pause();
		AppHost.idle(900);
		assertEquals(before, StubServer.reports.size());
		AppHost.idle(100);
		Waits.until(() -> StubServer.reports.size() > before);
		return StubServer.reports.get(before).toString();
	}
}
