package com.lantelix.its.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantelix.its.traveltime.TravelTimeFetcher;
import com.lantelix.its.traveltime.TravelTimeRecord;
import com.lantelix.its.gis.mapdata.RawPoint;
import com.lantelix.itsgood.MainActivity;
import com.lantelix.itsgood.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * ItsGoodWidgetProvider is the main driver to control the state of the ITS good
 * application widget.
 * <p>
 * All update/alarm/refresh logic is controlled by this class.
 */
public class ItsGoodWidgetProvider extends AppWidgetProvider
{
	// Alarm ticks left before polling stops while auto refresh is off;
	// Integer.MAX_VALUE until the first update has been handled.
	private static int pollCountdown                 = Integer.MAX_VALUE;
	/**
	 * Set by scheduleAlarm and cleared by cancelAlarm.
	 */
	private static boolean alarmScheduled            = false;     // Iff a repeating alarm was scheduled by us

	// Current refresh state of widgets
	// 0 - Idle
	// 1 - Refreshing on alarm
	// 2 - Manual Refreshing
	private static byte refreshState = 0;
	
	/**
	 * 0 lets the next manual refresh pass the 5 second check at once.
	 */
	private static long lastManualRefresh = 0;
	private static boolean autoRefresh = false;

	public static int refreshIntervalSeconds   = 600;             // (10 minutes) auto refresh interval

	protected static final Uri alarmUri        = Uri.parse("itsgood://widget/alarm");
	protected static final Uri configUri       = Uri.parse("itsgood://widget/config");
	protected static final Uri refreshUri      = Uri.parse("itsgood://widget/refresh");
	protected static final Uri travelTimeUri   = Uri.parse("itsgood://widget/traveltime");

	protected static final String configUriString = configUri.toString();

	// Background images per congestion level.
	private static int[] goIconIds = {
			R.drawable.ttw_go_grey,
			R.drawable.ttw_go_green,
			R.drawable.ttw_go_yellow,
			R.drawable.ttw_go_orange,
			R.drawable.ttw_go_red
	};

	/**
	 * Same order as goIconIds, indexed by congestionLevel.
	 */
	private static int[] returnIconIds = {
			R.drawable.ttw_return_grey,
			R.drawable.ttw_return_green,
			R.drawable.ttw_return_yellow,
			R.drawable.ttw_return_orange,
			R.drawable.ttw_return_red
	};

	/**
	 * Level is an index into goIconIds and returnIconIds, from 0 (grey) to 4. Zero current time
	 * gives 0. The ratio current/average sets the rest: 900/600 = 1.5 gives level 3. A zero
	 * average with a non-zero time divides to Infinity and gives 4.
	 */
	private static int congestionLevel(int goTT, int avgGoTT) {
		float v;
		if (goTT == 0)
			v = 0;
		else
			v = (float)goTT / avgGoTT;

		return (v == 0) ? 0 :
				(v < 1.25) ? 1 : 
					(v < 1.5) ? 2 : 
						(v < 2) ? 3 : 4;
	}

	/**
	 * Duration is in seconds. Under 180 it is shown as seconds. Under 3600 it is rounded to
	 * minutes: 210 becomes 4. Above that it is rounded to minutes first, then split: 5430 becomes
	 * 91 minutes, shown as 1 hour 31.
	 */
	private static String formatDuration(int duration) {
		StringBuilder s = new StringBuilder();

		if (duration < 180) {
			// < 3 minutes
			s.append(duration).append('\u79d2');
		} else if (duration < 3600) {
			// < 1 hour
			s.append((int) (duration / 60f + 0.5)).append('\u5206');
		} else {
			// >= 1 hour
			duration = (int) (duration / 60f + 0.5);
			int minutes = duration % 60;
			s.append(duration/60).append('\u6642').append(minutes).append('\u5206');
		}
		return s.toString();
	}

	// All scheduled wakeup alarms are cancelled.
	protected static void cancelAlarm(Context context) {
		Intent i = new Intent();
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		i.setData(alarmUri);
		// This intent must match the one in scheduleAlarm (same action, data, no component,
		// request code 0), or cancel will not find the scheduled alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pending);
		alarmScheduled = false;
	}

	// Schedule a repeating alarm that first fires after the given interval.
	protected static void scheduleAlarm(Context context, long interval) {
		alarmScheduled = true;
		Intent i = new Intent();
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		i.setData(alarmUri);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device. The product is int milliseconds, so refreshIntervalSeconds
		// must stay below 2147483.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, refreshIntervalSeconds * 1000, pending);

	}

	// Re-reads the refresh setting, restarts the alarm cycle and fetches the travel times.
	static void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// the global setting for automatic refresh
		SharedPreferences sharedPreferences = context.getSharedPreferences("ItsGoodWidgetPrefs", Context.MODE_PRIVATE);
		autoRefresh = sharedPreferences.getBoolean("autoRefresh", false);
		
		TravelTimeRecord[] records = readTravelTimes(context);
		renderWidgets(context, records, null, "資料更新中", 1);
		// Cancelling first restarts the cycle, so the next tick comes a full interval from now.
		cancelAlarm(context);
		if (autoRefresh) {
			try {
				context.startService(new Intent(context, LocalService.class));
			} catch (Throwable t) {
			}
		} else {
			// The next alarm tick will end polling when auto refresh is off.
			pollCountdown = 1;
			try {
				context.stopService(new Intent(context, LocalService.class));
			} catch (Throwable t) {
			}
		}
		if (!alarmScheduled)
			scheduleAlarm(context, refreshIntervalSeconds * 1000);
		fetchTravelTimes(context);
	}

	// Load all settings given a set of WidgetId's into a TravelTimeRecord array.
	private static TravelTimeRecord[] loadTravelTimes(Context context, int[] ids) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ItsGoodWidgetPrefs", Context.MODE_PRIVATE);
		ArrayList<TravelTimeRecord> travelTimes = new ArrayList<TravelTimeRecord>();
		for (int i = 0; i < ids.length; i++) {
			// Widgets whose saved "TravelTime-<id>" entry gives null from parse are dropped, so
			// the result can be shorter than ids.
			TravelTimeRecord record = TravelTimeRecord.parse(sharedPreferences.getString(String.format("TravelTime-%d", ids[i]), null));
			if (record != null)
				travelTimes.add(record);
		}
		TravelTimeRecord[] ret = new TravelTimeRecord[travelTimes.size()];
		travelTimes.toArray(ret);
		travelTimes.clear();
		return ret;
	}

	// Render all travel time objects. If refreshing is 0 and text is null, tTimes holds a go/return
	// pair per record; if refreshing is 0 and text is set, text replaces the travel times. Any other
	// refreshing value shows text as a status message instead of the travel times.
	private static void renderWidgets(Context context, TravelTimeRecord[] records, RawPoint[] tTimes, String text, int refreshing) {
		// Names are shown one character per line, up to four. A name of five or more ends with a
		// trailing newline before the loop breaks.
		int iEnd = 0;
		for (int i = 0; i < records.length; i++) {
			TravelTimeRecord record = records[i];
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.travel_time_widget);

			// Invoke Configuration Activity upon clicking config.
			Intent config = new Intent(context, ItsGoodWidgetConfiguration.class);
			config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, record.getWidgetId());
			config.setData(Uri.withAppendedPath(configUri, Integer.toString(record.getWidgetId())));
			// Every widget uses request code 0. The id in the data Uri keeps each widget's
			// PendingIntent separate; otherwise FLAG_UPDATE_CURRENT would overwrite one widget's
			// extras with another's.
			PendingIntent configPending = PendingIntent.getActivity(context, 0, config, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.config, configPending);

			// Trigger actual refresh upon clicking refresh.
			Intent refresh = new Intent(context, ItsGoodWidgetProvider.class);
			refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			refresh.setData(refreshUri);
			PendingIntent refreshPending = PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.refresh, refreshPending);

			StringBuilder s = new StringBuilder();
			// Render up to first four characters vertically
			String name = record.getStartName();
			for (iEnd = 0; iEnd < name.length(); iEnd++) {
				if (iEnd > 0)
					s.append('\n');
				if (iEnd >= 4)
					break;
				s.append(name.charAt(iEnd));
			}
			remoteViews.setTextViewText(R.id.start_ic, s.toString());
			s.setLength(0);
			name = record.getEndName();
			for (iEnd = 0; iEnd < name.length(); iEnd++) {
				if (iEnd > 0) 
					s.append('\n');
				if (iEnd >= 4) 
					break;
				s.append(name.charAt(iEnd));
			}
			remoteViews.setTextViewText(R.id.end_ic, s.toString());

			// Both colours stay 0 (grey) unless travel times are rendered.
			int goTTColor = 0, retTTColor = 0;
			if (refreshing == 0) {
				if (text == null) {
					// tTimes holds two entries per record: 2*i is go and 2*i+1 is return, with x
					// the current time and y the average, in seconds. It must have at least
					// 2*records.length entries.
					int goTT = tTimes[i*2].travelTime, goAvgTT = tTimes[i*2].travelTimeLimit, retTT = tTimes[i*2+1].travelTime, retAvgTT = tTimes[i*2+1].travelTimeLimit;
					remoteViews.setTextViewText(R.id.go_travel_time, formatDuration(goTT));
					remoteViews.setTextViewText(R.id.go_travel_time1, formatDuration(goAvgTT));
					remoteViews.setTextViewText(R.id.return_travel_time, formatDuration(retTT));
					remoteViews.setTextViewText(R.id.return_travel_time1, formatDuration(retAvgTT));
					goTTColor = congestionLevel(goTT, goAvgTT);
					retTTColor = congestionLevel(retTT, retAvgTT);
				} else {
					remoteViews.setTextViewText(R.id.go_travel_time, text);
					remoteViews.setTextViewText(R.id.go_travel_time1, "");
					remoteViews.setTextViewText(R.id.return_travel_time, text);
					remoteViews.setTextViewText(R.id.return_travel_time1, "");
				}
				remoteViews.setViewVisibility(R.id.go_expire, View.GONE);
				remoteViews.setViewVisibility(R.id.return_expire, View.GONE);
			} else {
				// status message in place of the travel times
				remoteViews.setTextViewText(R.id.go_travel_time, "");
				remoteViews.setTextViewText(R.id.go_travel_time1, "");
				remoteViews.setTextViewText(R.id.return_travel_time, "");
				remoteViews.setTextViewText(R.id.return_travel_time1, "");
				remoteViews.setTextViewText(R.id.go_expire, text);
				remoteViews.setTextViewText(R.id.return_expire, text);
				remoteViews.setViewVisibility(R.id.go_expire, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.return_expire, View.VISIBLE);
			}
			remoteViews.setImageViewResource(R.id.go_bg, goIconIds[goTTColor]);
			remoteViews.setImageViewResource(R.id.return_bg, returnIconIds[retTTColor]);

			// clicking on the go icon
			Intent travel = new Intent(context, MainActivity.class);
			// The "go" and "return" suffixes keep the two activity PendingIntents of one widget
			// distinct.
			travel.setData(Uri.withAppendedPath(travelTimeUri, Integer.toString(record.getWidgetId()) + "go"));
			travel.putExtra("TravelTime", record.toString());
			PendingIntent travelPending = PendingIntent.getActivity(context, 0, travel, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.go_travel, travelPending);

			// clicking on the return icon
			travel = new Intent(context, MainActivity.class);
			travel.setData(Uri.withAppendedPath(travelTimeUri, Integer.toString(record.getWidgetId()) + "return"));
			// The return trip is the same record with start and end ids swapped.
			travel.putExtra("TravelTime", new TravelTimeRecord(record.getWidgetId(), record.getRoadName(), record.getDirection(), record.getEndId(), record.getStartId()).toString());
			travelPending = PendingIntent.getActivity(context, 0, travel, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.return_travel, travelPending);

			// Update the widget.
			AppWidgetManager.getInstance(context).updateAppWidget(record.getWidgetId(), remoteViews);
		}
	}

	// Fetch the travel times given the set of widgets and render the result, which is either
	// the travel times or an error message.
	static private void fetchTravelTimes(final Context context) {
		// The callback renders these same records, so tTimes lines up with this array rather than
		// with the widget id list.
		final TravelTimeRecord[] records = readTravelTimes(context);
		if (records == null || records.length == 0)
			return;
		TravelTimeFetcher travelTimeFetcher = TravelTimeFetcher.getInstance();
		travelTimeFetcher.fetchTravelTimes(records, new TravelTimeFetcher.FetchCallback() {
			@Override
			public void onResult(boolean succeed, RawPoint[] tTimes, String message) {
				if (succeed == false)
					lastManualRefresh = 0;		// cancel the 5s limit for the manual refreshing
				renderWidgets(context, records, tTimes, message, 0);
				if (refreshState == 2) {
					// A null message means success. The toast is shown only for a manual refresh.
					message = (message == null) ? "旅行時間更新完成!" : "旅行時間更新失敗!";
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
				// This resets both alarm and manual refreshes. Until this callback runs,
				// refreshState stays non-zero, and later alarm ticks and refresh clicks are
				// ignored.
				refreshState = 0;
			}
		});
	}

	// Fetch all the current widgets from the Android system into a TravelTimeRecord.
	synchronized private static TravelTimeRecord[] readTravelTimes(Context context) {
		ComponentName name = new ComponentName(context.getPackageName(), ItsGoodWidgetProvider.class.getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(name);

		return loadTravelTimes(context, ids);
	}

	
	
	/**
	 *  This is called when widgets are deleted. Clean up prefs by removing saved data.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ItsGoodWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (int id : appWidgetIds) {
			editor.remove(String.format("TravelTime-%d", id));
		}
		// commit writes synchronously before the base class runs.
		editor.commit();
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Disable: Called when the last widget is deleted, so stop the service
	 *          and cancel the alarm.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		try {
			context.stopService(new Intent(context, LocalService.class));
		} catch (Throwable t) {
		}
		cancelAlarm(context);
		// This makes the next update take the first-update path again.
		pollCountdown = Integer.MAX_VALUE;
	}

	/**
	 * Enable: Called when the first widget is added.
	 */
	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			// This path takes every update broadcast, including alarm and refresh clicks, until
			// pollCountdown leaves Integer.MAX_VALUE.
			if (pollCountdown == Integer.MAX_VALUE) // First update since the provider was loaded or disabled.
			{
				// the global setting for automatic refresh
				SharedPreferences sharedPreferences = context.getSharedPreferences("ItsGoodWidgetPrefs", Context.MODE_PRIVATE);
				autoRefresh = sharedPreferences.getBoolean("autoRefresh", false);
				
				TravelTimeRecord[] records = readTravelTimes(context);
				// Any refreshing value other than 0 shows text as a status message.
				renderWidgets(context, records, null, "資料更新中", 3);
				if (autoRefresh) {
					try {
						context.startService(new Intent(context, LocalService.class));
					} catch (Throwable t) {
					}
				}
				pollCountdown = 1;

				// Only start the repeating alarm and fetch while the screen is on.
				boolean isScreenOn = true;
				try {
					PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					// isScreenOn is looked up by reflection. Any failure leaves isScreenOn true,
					// so the fetch still happens.
					Method powerMethod = powerManager.getClass().getMethod("isScreenOn");
					Object screenOn = powerMethod.invoke(powerManager);
					String s = screenOn.toString();
					isScreenOn = Boolean.valueOf(s).booleanValue();
				} catch (Exception e) {
				}
				if (isScreenOn) {
					if (!alarmScheduled)
						scheduleAlarm(context, refreshIntervalSeconds * 1000);
					fetchTravelTimes(context);
				}
			} else if (alarmUri.equals(intent.getData())) {				
				if (!autoRefresh) {
					// With auto refresh off, pollCountdown is 1 after each refresh, so the first
					// alarm tick reaches 0. It then shows the press-refresh prompt, stops the
					// alarm and service, and does not fetch.
					--pollCountdown;
					if (pollCountdown <= 0) {
						TravelTimeRecord[] records = readTravelTimes(context);
						renderWidgets(context, records, null, "請按重整!", 2);
						cancelAlarm(context);
						try {
							context.stopService(new Intent(context, LocalService.class));
						} catch (Throwable t) {
						}
						return;
					}
				}
				// Alarm ticks that arrive while a fetch is running are dropped.
				if (refreshState == 0) {
					refreshState = 1;	// refresh alarm received.								
					fetchTravelTimes(context);
				}
			} else if (refreshUri.equals(intent.getData())) {
				// click the refresh icon at the right-upper corner.
				if (refreshState == 0) {
					long currentTime = System.currentTimeMillis();
					// Manual refreshes closer than 5000 ms to the previous one are ignored.
					if (currentTime - lastManualRefresh >= 5000) {	// limit for 5 sec
						lastManualRefresh = currentTime;
						refreshState = 2;
						TravelTimeRecord[] records = readTravelTimes(context);
						renderWidgets(context, records, null, "資料更新中", 3);
						pollCountdown = 1;
						cancelAlarm(context);
						if (!alarmScheduled)
							scheduleAlarm(context, refreshIntervalSeconds * 1000);
						fetchTravelTimes(context);
					}
				}
			} else
				super.onReceive(context, intent);

		} else {
			// Other broadcasts go to the base class, which dispatches onUpdate, onDeleted and the
			// rest.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	// Reacts to screen on/off and connectivity changes.
	public static class ScreenConnectivityReceiver extends BroadcastReceiver {
		public static boolean screenOn = true;
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				cancelAlarm(context);
				screenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				// The PendingIntent is the same one, so this replaces any running alarm. The first
				// tick comes 3 seconds after the screen turns on.
				scheduleAlarm(context, 3000);
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = mConnMgr.getActiveNetworkInfo();
				// Connectivity regained triggers a fetch only while the screen is on.
				if (screenOn && info != null && info.isConnected()) {
					fetchTravelTimes(context);
				} 
			}
		}
	}
	
	/**
	 * Service that keeps the screen and connectivity receiver registered while it runs.
	 */
	public static class LocalService extends Service {
		/**
		 * This is static so repeated starts register the receiver only once. onDestroy unregisters
		 * it and clears it.
		 */
		private static BroadcastReceiver screenReceiver;

		@Override
		public IBinder onBind(Intent arg0) {
			return null;
		}

		@Override
		public void onCreate() {
		}
		
		@Override
		public void onDestroy() {

			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
		}

		@Override
		public void onStart(Intent intent, int startId) {

			if (screenReceiver == null) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				screenReceiver = new ScreenConnectivityReceiver();
				registerReceiver(screenReceiver, filter);
			}
		}
	}
}
