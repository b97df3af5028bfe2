/*
 * Turns saved widget records into route segments, fetches them through NetworkApi on a background
 * thread, and hands the points or an error text back through a FetchCallback. A single shared
 * instance is reached through getInstance. Each fetchTravelTimes call starts a new FetchTask,
 * whose doInBackground builds two segments per record and fetches them. onPostExecute then reports
 * on the main thread, with success meaning that no error message was set.
 */
package com.lantelix.its.traveltime;

import android.os.AsyncTask;

import com.lantelix.android.itsgood.util.NetworkApi;
import com.lantelix.its.gis.mapdata.IndexEntry;
import com.lantelix.its.gis.mapdata.RawPoint;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class TravelTimeFetcher {
	public interface FetchCallback {
		public void onResult(boolean success, RawPoint[] result, String errorMsg);
	}
	
	private static TravelTimeFetcher instance = new TravelTimeFetcher();
	
	/**
	 * The row is direction - 1, so direction 1 uses S/N and direction 2 uses E/W. Column 0 labels
	 * travel toward a higher node id and column 1 travel toward a lower one.
	 */
	private String[][] directionLabels = {
		{"S", "N"},
		{"E", "W"},
	};
	
	
	private TravelTimeFetcher() {		
	}
	
	
	public static TravelTimeFetcher getInstance() {
		if (instance == null)
			instance = new TravelTimeFetcher();
		
		return instance;
	}
	
	// Each record yields two segments, one per travel direction.
	private IndexEntry[] buildSegments(TravelTimeRecord[] settings) {
		// Record i fills slots 2i and 2i+1. Slot 2i runs start to end as saved and slot 2i+1 runs
		// the reverse; only the labels swap with the id order. For example, road R with direction
		// 2, start 3 and end 7 gives RE 3→7 and RW 7→3, while start 7 and end 3 gives RW 7→3 and
		// RE 3→7. Equal ids take the else branch.
		IndexEntry[] segments = new IndexEntry[settings.length * 2];
		
		for (int i = 0; i < settings.length; i++) {
			if (settings[i].getEndId() - settings[i].getStartId() > 0) {
				segments[i * 2] = new IndexEntry();
				segments[i * 2].code = settings[i].getWidgetId();
				segments[i * 2].label = settings[i].getRoadName() +
						directionLabels[settings[i].getDirection() - 1][0];
				segments[i * 2].start = settings[i].getStartId();
				segments[i * 2].end = settings[i].getEndId();
				
				segments[i * 2 + 1] = new IndexEntry();
				segments[i * 2 + 1].code = settings[i].getWidgetId();
				segments[i * 2 + 1].label = settings[i].getRoadName() +
						directionLabels[settings[i].getDirection() - 1][1];
				segments[i * 2 + 1].start = settings[i].getEndId();
				segments[i * 2 + 1].end = settings[i].getStartId();
			} else {
				segments[i * 2] = new IndexEntry();
				segments[i * 2].code = settings[i].getWidgetId();
				segments[i * 2].label = settings[i].getRoadName() +
						directionLabels[settings[i].getDirection() - 1][1];
				segments[i * 2].start = settings[i].getStartId();
				segments[i * 2].end = settings[i].getEndId();
				
				segments[i * 2 + 1] = new IndexEntry();
				segments[i * 2 + 1].code = settings[i].getWidgetId();
				segments[i * 2 + 1].label = settings[i].getRoadName() +
						directionLabels[settings[i].getDirection() - 1][0];
				segments[i * 2 + 1].start = settings[i].getEndId();
				segments[i * 2 + 1].end = settings[i].getStartId();
			}
		}
		
		return segments;
	}
	
	/**
	 * settings must not be null; an empty array builds zero segments.
	 */
	public void fetchTravelTimes(TravelTimeRecord[] settings, FetchCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("widget no:").append(settings.length);
		
		for (int i = 0; i < settings.length; i++)
			sb.append(',').append('[').append(settings[i]).append(']');
		
		new FetchTask(callback).execute(settings);
	}
	
	/**
	 * Each fetch uses a fresh task. errorMessage is set on the worker thread and read in
	 * onPostExecute, and AsyncTask does not allow one instance to run twice.
	 */
	private class FetchTask extends AsyncTask<TravelTimeRecord, Void, RawPoint[]> {
		private FetchCallback callback;
		private String errorMessage;
		
		public FetchTask(FetchCallback callback) {
			this.callback = callback;
		}
		
		public void notifyCallback(RawPoint[] result) {
			// Success is judged only by errorMessage being null, so a null result from NetworkApi
			// without an exception still counts as success.
			callback.onResult(errorMessage == null, result, errorMessage);
		}
		
		/**
		 * Any exception yields null plus a short message, including one from buildSegments such as
		 * a direction outside 1 or 2. Socket or connect timeouts get the timeout text, and an
		 * exception message of exactly "No route to host" or "Network unreachable" gets the
		 * no-network text. Anything else gets the generic failure text.
		 */
		public RawPoint[] fetchSegments(TravelTimeRecord... settings) {
			RawPoint[] rst;
			errorMessage = null;
			
			try {
				rst = NetworkApi.getInstance().fetchTravelTimes(buildSegments(settings));
			} catch (Exception e) {
				String strException;
				
				if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
					strException = "連線逾時";
				else if (e instanceof SocketTimeoutException)
					strException = "連線逾時";
				else if (e instanceof ConnectTimeoutException)
					strException = "連線逾時";
				else {
					String message = e.getMessage();
					
					if ("No route to host".equals(message))
						strException = "沒有網路";
					else if ("Network unreachable".equals(message))
						strException = "沒有網路";
					else
						strException = "連線失敗";
				}
				
				errorMessage = strException;				

				rst = null;
			}
			
			return rst;
		}

		@Override
		protected RawPoint[] doInBackground(TravelTimeRecord... settings) {			
			return fetchSegments(settings);
		}

		@Override
		protected void onPostExecute(RawPoint[] result) {
			notifyCallback(result);
		}

		@Override
		protected void onPreExecute() {
		}

	}
}
