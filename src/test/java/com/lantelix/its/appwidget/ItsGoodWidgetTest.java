/*
 * Drives the travel-time home-screen widget end to end: configure() places a widget through the
 * launcher shadow and saves a pair on its configuration activity, which sets the id field that
 * widget() and text() use to read the rendered views. AppHost.idle lets StubServer's answers
 * arrive before each check. tick() replays the repeating alarm to the widget's receivers.
 * StubServer.failStatus is static and shared with the server; it makes fetches fail until
 * answerNormally resets it after every test.
 */
package com.lantelix.its.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.traveltime.TravelTimeRecord;
import com.lantelix.itsgood.MainActivity;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppHost;
import stubserver.StubServer;

/**
 * The widget as the launcher places, configures, updates and taps it, against the replacement
 * server. 圓山 25.9 km to 台北 28.4 km on N1: southbound at 78 km/h, northbound at 35 (limit 100).
 */
@RunWith(RobolectricTestRunner.class)
public class ItsGoodWidgetTest {
	private final AppHost host = new AppHost();
	private final MyApplication app = host.app;
	/**
	 * Stands in for the launcher: it creates widgets and holds the views last rendered for each
	 * widget id.
	 */
	private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Alarms the widget schedules are only recorded here, never fired; tick() fires the next one
	 * by hand.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Id of the widget placed by the latest configure(); every widget() lookup goes through it.
	 */
	private int id;

	@After
	public void answerNormally() {
		// The field is static and outlives the test, so a 500 left here would make the next test's
		// fetches fail.
		StubServer.failStatus = 0;
	}

	@Test
	public void configuredWidgetShowsTheServersTimesAndTheConfigurationItsChoice() {
		serve();
		Activity config = configure("圓山", "台北", false);
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isFinishing());
		// Right after saving, before the fetch completes, the expiry line shows the updating
		// message; 100 ms later the answer has replaced it and the line is hidden.
		assertEquals(View.VISIBLE, widget(R.id.go_expire).getVisibility());
		assertEquals("資料更新中", text(R.id.go_expire));
		AppHost.idle(100);
		assertEquals(View.GONE, widget(R.id.go_expire).getVisibility());
		// Each two-character interchange name is laid out one character per line.
		assertEquals("圓\n山 台\n北", text(R.id.start_ic) + " " + text(R.id.end_ic));
		// From 25.9 to 28.4 km is 2.5 km. At 78 km/h that is 2.5 / 78 × 3600 ≈ 115 s, and at the
		// 100 km/h limit it is 90 s. Northbound at 35 km/h it is about 257 s, shown in minutes as
		// 4分.
		assertEquals("115秒 90秒 4分 90秒", text(R.id.go_travel_time) + " " + text(R.id.go_travel_time1) + " "
				+ text(R.id.return_travel_time) + " " + text(R.id.return_travel_time1));
		// The backgrounds follow the speeds: 78 km/h southbound gives the yellow go image, and 35
		// km/h northbound gives the red return image.
		assertEquals(R.drawable.ttw_go_yellow, shadowOf(((ImageView) widget(R.id.go_bg)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ttw_return_red, shadowOf(((ImageView) widget(R.id.return_bg)).getDrawable()).getCreatedFromResId());
		// the widget's settings button opens the configuration again, on the stored choice
		widget(R.id.config).performClick();
		// The settings click only records an activity start, so the test builds the configuration
		// from that intent to see which choice it restores.
		Activity again = Robolectric.buildActivity(ItsGoodWidgetConfiguration.class, shadowOf(app).getNextStartedActivity()).setup().get();
		AppHost.idle(100);
		assertEquals("N1", ((Road) spinner(again, R.id.road_spinner).getSelectedItem()).getName());
		assertEquals("圓山", ((RouteNode) spinner(again, R.id.start_spinner).getSelectedItem()).getDescription());
		assertEquals("台北", ((RouteNode) spinner(again, R.id.end_spinner).getSelectedItem()).getDescription());
		// a pair of one interchange is refused
		pick(spinner(again, R.id.end_spinner), "圓山");
		again.findViewById(R.id.save_button).performClick();
		// Saving with the start equal to the end shows this toast and leaves the activity open.
		assertEquals("起點與終點不應相同", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void refreshFetchesAgainButNotTwiceWithinFiveSecondsUnlessItFailed() {
		serve();
		configure("圓山", "台北", false);
		AppHost.idle(100);
		// With a 500 from the server this refresh fails: the go time reads as a connection failure
		// and the failure toast shows.
		StubServer.failStatus = 500;
		widget(R.id.refresh).performClick();
		AppHost.idle(100);
		assertEquals("連線失敗", text(R.id.go_travel_time));
		assertEquals("旅行時間更新失敗!", ShadowToast.getTextOfLatestToast());
		StubServer.failStatus = 0;
		// The failed refresh does not start the five-second hold, so a refresh 100 ms later still
		// fetches.
		widget(R.id.refresh).performClick();
		AppHost.idle(100);
		assertEquals("115秒", text(R.id.go_travel_time));
		assertEquals("旅行時間更新完成!", ShadowToast.getTextOfLatestToast());
		// This third click falls within five seconds of the successful one. It shows no toast, so
		// the count stays at two: the failure toast and the success toast.
		widget(R.id.refresh).performClick();
		AppHost.idle(100);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void autoRefreshOffAsksForARefreshAtTheFirstTick() {
		serve();
		configure("圓山", "台北", false);
		AppHost.idle(100);
		assertNull(shadowOf(app).getNextStartedService());
		// With auto refresh off, the first alarm asks the user to press refresh and leaves no
		// alarm scheduled.
		tick();
		assertEquals(View.VISIBLE, widget(R.id.go_expire).getVisibility());
		assertEquals("請按重整!", text(R.id.go_expire));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void autoRefreshFetchesAtEachTickAndItsServiceStopsTheAlarmWhileTheScreenIsOff() {
		serve();
		configure("圓山", "台北", true);
		AppHost.idle(100);
		// The save asked for the widget's service; building and starting it from that intent
		// brings in what stops and restarts the alarm on screen broadcasts.
		ServiceController<ItsGoodWidgetProvider.LocalService> service = Robolectric.buildService(
				ItsGoodWidgetProvider.LocalService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		StubServer.failStatus = 500;
		tick();
		assertEquals("連線失敗", text(R.id.go_travel_time));
		StubServer.failStatus = 0;
		tick();
		assertEquals("115秒", text(R.id.go_travel_time));
		// The repeating alarm runs every 600000 ms, ten minutes.
		assertEquals(600000, alarms.peekNextScheduledAlarm().interval);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.idle(10);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.idle(10);
		// When the screen turns on, the alarm is set to go off within three seconds instead of
		// after the full interval.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 3000);
		service.destroy();
	}

	@Test
	public void tappingADirectionOpensTabThreeOnThePairAndLeavingTheAppCountsTheWidget() {
		MainActivity main = host.startToTabs();
		// Paused, the app stays in the background while the widget is configured and tapped.
		host.controller.pause();
		configure("圓山", "台北", false);
		AppHost.idle(100);
		widget(R.id.return_travel).performClick();
		// The return direction swaps the pair: the record runs from 284 (台北, 28.4 km) to 259 (圓山,
		// 25.9 km).
		TravelTimeRecord back = TravelTimeRecord.parse(shadowOf(app).getNextStartedActivity().getStringExtra("TravelTime"));
		assertEquals("N1 284>259", back.getRoadName() + " " + back.getStartId() + ">" + back.getEndId());
		widget(R.id.go_travel).performClick();
		Intent go = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), go.getComponent().getClassName());
		// The go tap's extra is comma-separated: widget id, road, a 1, start id and name, then end
		// id and name.
		assertEquals(id + ",N1,1,259,圓山,284,台北", go.getStringExtra("TravelTime"));
		// MainActivity is single-task: the tap arrives as a new intent
		host.controller.newIntent(go).resume();
		AppHost.idle(100);
		Activity tab = main.getCurrentActivity();
		assertEquals("圓山 台北", ((TextView) tab.findViewById(R.id.startICName)).getText() + " "
				+ ((TextView) tab.findViewById(R.id.endICName)).getText());
		// Counts the reports before leaving, then idles for up to 20 s in one-second steps until a
		// new report reaches StubServer. The first new report must carry c14:1,.
		int reports = StubServer.reports.size();
		host.controller.pause();
		for (int i = 0; i < 20 && StubServer.reports.size() == reports; i++)
			AppHost.idle(1000);
		assertTrue(StubServer.reports.get(reports).toString().contains("c14:1,"));
	}

	/** Points the app at the replacement server through its own settings, as a start of the app does. */
	private void serve() {
		// pointApp comes before loadConfig, so the reloaded configuration holds StubServer's
		// address.
		StubServer.pointApp(app, app.dynaResUrl);
		app.loadConfig();
	}

	/** Places a widget, then on its configuration picks N1, the start and end, the auto refresh box, and saves. */
	private Activity configure(String start, String end, boolean auto) {
		id = launcher.createWidget(ItsGoodWidgetProvider.class, R.layout.travel_time_widget);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ItsGoodWidgetConfiguration.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity config = Robolectric.buildActivity(ItsGoodWidgetConfiguration.class, intent).setup().get();
		Spinner roads = spinner(config, R.id.road_spinner);
		// The loop has no break, so the last road named N1 ends up selected; if there is none, the
		// selection is left unchanged.
		for (int i = 0; i < roads.getCount(); i++)
			if (((Road) roads.getItemAtPosition(i)).getName().equals("N1"))
				roads.setSelection(i);
		// Selecting a road refills the start and end spinners; the idle lets that happen before
		// pick() searches them.
		AppHost.idle(10);
		pick(spinner(config, R.id.start_spinner), start);
		pick(spinner(config, R.id.end_spinner), end);
		// The box starts unchecked, so one click turns auto refresh on.
		if (auto)
			config.findViewById(R.id.auto_refresh).performClick();
		config.findViewById(R.id.save_button).performClick();
		return config;
	}

	/**
	 * The repeating alarm goes off: the system hands its broadcast to the receivers whose manifest
	 * filter matches it (Robolectric registers manifest receivers by their actions alone).
	 */
	private void tick() {
		Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(alarm, 0))
			app.sendBroadcast(new Intent(alarm).setClassName(app, receiver.activityInfo.name));
		AppHost.idle(100);
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	private static void pick(Spinner spinner, String name) {
		// A name that is not in the list leaves the selection where it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((RouteNode) spinner.getItemAtPosition(i)).getDescription().equals(name))
				spinner.setSelection(i);
	}

	private View widget(int viewId) {
		return launcher.getViewFor(id).findViewById(viewId);
	}

	private String text(int viewId) {
		return ((TextView) widget(viewId)).getText().toString();
	}
}
